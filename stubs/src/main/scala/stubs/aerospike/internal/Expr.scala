// Stand-in Aerospike server for tests and local runs: NOT the real database, loopback only.
// This file: msgpack decoding and filter-expression compilation/evaluation.
package stubs.aerospike.internal

import java.nio.charset.StandardCharsets.UTF_8
import java.util.regex.Pattern

final class ExprError(msg: String) extends RuntimeException(msg)

/** Values: Long, Double, Boolean, String, Blob, Geo, Vector[Any], Map[Any,Any], NilV; Unk = unknown. */
case object Unk
case object NilV
final case class Blob(b: Seq[Byte])
final case class Geo(json: String)
final case class Ext(t: Int, b: Seq[Byte])
final class Raw(val b: Array[Byte])
final class MMap(val kv: Vector[(Any, Any)])

/** Minimal msgpack reader: arrays -> Vector, maps -> MMap, str/bin -> Raw. */
final class MsgPack(buf: Array[Byte], var pos: Int) {
  private def u8(): Int = { val v = buf(pos) & 0xff; pos += 1; v }
  private def n(k: Int): Long = { var v = 0L; for (_ <- 0 until k) v = (v << 8) | u8(); v }
  private def bytes(len: Int): Array[Byte] = { val r = java.util.Arrays.copyOfRange(buf, pos, pos + len); pos += len; r }
  private def arr(k: Int): Vector[Any] = Vector.fill(k)(read())
  private def map(k: Int): MMap = new MMap(Vector.fill(k) { val key = read(); (key, read()) })
  private def ext(len: Int): Ext = { val t = u8(); Ext(t, bytes(len).toSeq) }
  def read(): Any = {
    val b = u8()
    if (b <= 0x7f) b.toLong
    else if (b >= 0xe0) (b - 256).toLong
    else if (b <= 0x8f) map(b & 0x0f)
    else if (b <= 0x9f) arr(b & 0x0f)
    else if (b <= 0xbf) new Raw(bytes(b & 0x1f))
    else b match {
      case 0xc0 => NilV
      case 0xc2 => false
      case 0xc3 => true
      case 0xc4 | 0xd9 => new Raw(bytes(n(1).toInt))
      case 0xc5 | 0xda => new Raw(bytes(n(2).toInt))
      case 0xc6 | 0xdb => new Raw(bytes(n(4).toInt))
      case 0xc7 => ext(n(1).toInt)
      case 0xc8 => ext(n(2).toInt)
      case 0xc9 => ext(n(4).toInt)
      case 0xca => java.lang.Float.intBitsToFloat(n(4).toInt).toDouble
      case 0xcb => java.lang.Double.longBitsToDouble(n(8))
      case 0xcc => n(1)
      case 0xcd => n(2)
      case 0xce => n(4)
      case 0xcf => n(8)
      case 0xd0 => n(1).toByte.toLong
      case 0xd1 => n(2).toShort.toLong
      case 0xd2 => n(4).toInt.toLong
      case 0xd3 => n(8)
      case 0xd4 => ext(1)
      case 0xd5 => ext(2)
      case 0xd6 => ext(4)
      case 0xd7 => ext(8)
      case 0xd8 => ext(16)
      case 0xdc => arr(n(2).toInt)
      case 0xdd => arr(n(4).toInt)
      case 0xde => map(n(2).toInt)
      case 0xdf => map(n(4).toInt)
      case x => throw new ExprError("bad msgpack byte " + x)
    }
  }
}

object Values {
  def particle(r: Array[Byte]): Any =
    if (r.isEmpty) "" else (r(0) & 0xff) match {
      case 3 => new String(r, 1, r.length - 1, UTF_8)
      case 23 => Geo(new String(r, 1, r.length - 1, UTF_8))
      case _ => Blob(r.toSeq.drop(1))
    }
  /** Convert a decoded msgpack tree to comparable values (CDT convention: str carries a particle type byte). */
  def cdt(v: Any): Any = v match {
    case r: Raw => particle(r.b)
    case a: Vector[_] => a.map(cdt)
    case m: MMap => m.kv.collect { case (k, x) if !k.isInstanceOf[Ext] => (cdt(k), cdt(x)) }.toMap
    case x => x
  }
  /** Decode a stored bin (particle type + bytes). */
  def bin(t: Int, d: Array[Byte]): Any = t match {
    case 1 => d.foldLeft(0L)((a, b) => (a << 8) | (b & 0xff))
    case 2 => java.nio.ByteBuffer.wrap(d).getDouble
    case 3 => new String(d, UTF_8)
    case 17 => d.nonEmpty && d(0) != 0
    case 19 | 20 => cdt(new MsgPack(d, 0).read())
    case 23 => val nc = ((d(1) & 0xff) << 8) | (d(2) & 0xff); val o = 3 + nc * 8; Geo(new String(d, o, d.length - o, UTF_8))
    case _ => Blob(d.toSeq)
  }
}

/** Record view for expression evaluation. */
trait ExpRec {
  def binVal(name: String): Option[(Int, Any)]
  def digest: Array[Byte]; def setName: String; def keyVal: Option[Any]
  def voidTime: Int; def lutNanos: Long; def size: Long
}

object Expr {
  type F = (ExpRec, Map[String, Any]) => Any
  val CitrusEpoch = 1262304000L
  private def const(v: Any): F = (_, _) => v

  def compile(b: Array[Byte]): F = { val p = new MsgPack(b, 0); val f = comp(p.read()); f }
  def matches(f: F, r: ExpRec): Boolean = try f(r, Map.empty) == true catch { case _: ArithmeticException => false }

  private def name(v: Any): String = v match { case r: Raw => new String(r.b, UTF_8); case x => throw new ExprError("expected name: " + x) }
  private def int(v: Any): Long = v match { case l: Long => l; case x => throw new ExprError("expected int: " + x) }
  private val typeCheck: Map[Long, Any => Boolean] = Map(
    0L -> (_ => true), 1L -> (_.isInstanceOf[Boolean]), 2L -> (_.isInstanceOf[Long]), 3L -> (_.isInstanceOf[String]),
    4L -> (_.isInstanceOf[Vector[_]]), 5L -> (_.isInstanceOf[Map[_, _]]), 6L -> (_.isInstanceOf[Blob]),
    7L -> (_.isInstanceOf[Double]), 8L -> (_.isInstanceOf[Geo]), 9L -> (_.isInstanceOf[Blob]))

  private def comp(v: Any): F = v match {
    case r: Raw => const(Values.particle(r.b))
    case m: MMap => const(Values.cdt(m))
    case a: Vector[_] if a.nonEmpty && a.head.isInstanceOf[Long] => op(a.head.asInstanceOf[Long].toInt, a.tail)
    case _: Vector[_] | _: Ext => throw new ExprError("unsupported expression value")
    case x => const(x)
  }

  private def op(code: Int, args: Vector[Any]): F = {
    lazy val fs = args.map(comp)
    def need(k: Int): Unit = if (args.length != k) throw new ExprError("bad arity for op " + code)
    code match {
      case 126 => need(1); const(Values.cdt(args(0)))
      case c if c >= 1 && c <= 6 => need(2); val a = fs(0); val b = fs(1); (r, e) => cmp(c, a(r, e), b(r, e))
      case 7 =>
        need(3); val fl = int(args(0)).toInt
        // Patterns compile with java.util.regex, not the POSIX regex a real server uses, so syntax
        // that differs between the two, such as [[:digit:]] bracket classes, behaves differently.
        // Only the case-insensitive and newline flag bits are read; the others are ignored.
        val p = Pattern.compile(name(args(1)), (if ((fl & 2) != 0) Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE else 0) |
          (if ((fl & 8) != 0) Pattern.MULTILINE else Pattern.DOTALL))
        val s = comp(args(2))
        (r, e) => s(r, e) match { case str: String => p.matcher(str).find(); case _ => Unk }
      case 16 => (r, e) => { var unk = false; var res: Any = true
        val it = fs.iterator; while (res == true && it.hasNext) it.next()(r, e) match { case false => res = false; case true =>; case _ => unk = true }
        if (res == false) false else if (unk) Unk else true }
      case 17 => (r, e) => { var unk = false; var res: Any = false
        val it = fs.iterator; while (res == false && it.hasNext) it.next()(r, e) match { case true => res = true; case false =>; case _ => unk = true }
        if (res == true) true else if (unk) Unk else false }
      case 18 => need(1); val a = fs(0); (r, e) => a(r, e) match { case b: Boolean => !b; case _ => Unk }
      case 19 => (r, e) => { val vs = fs.map(_(r, e)); if (vs.forall(_.isInstanceOf[Boolean])) vs.count(_ == true) == 1 else Unk }
      case c if (c >= 20 && c <= 41) || c == 50 || c == 51 => arith(c, fs)
      case 64 => need(1); val m = int(args(0)); if (m <= 0) throw new ExprError("bad modulo");
        (r, _) => { val d = r.digest; (((d(16) & 0xffL) | ((d(17) & 0xffL) << 8) | ((d(18) & 0xffL) << 16) | ((d(19) & 0xffL) << 24)) % m) }
      case 65 | 73 | 74 => (r, _) => r.size
      case 66 => (r, _) => r.lutNanos
      case 67 => (r, _) => math.max(0L, System.currentTimeMillis() - r.lutNanos / 1000000L)
      case 68 => (r, _) => if (r.voidTime == 0) -1L else (r.voidTime + CitrusEpoch) * 1000000000L
      case 69 => (r, _) => if (r.voidTime == 0) -1L else math.max(0L, r.voidTime + CitrusEpoch - System.currentTimeMillis() / 1000)
      case 70 => (r, _) => Option(r.setName).getOrElse("")
      case 71 => (r, _) => r.keyVal.isDefined
      case 72 => const(false)
      case 80 => need(1); val chk = typeCheck.getOrElse(int(args(0)), throw new ExprError("bad key type"))
        (r, _) => r.keyVal match { case Some(k) if chk(k) => k; case _ => Unk }
      case 81 => need(2); val chk = typeCheck.getOrElse(int(args(0)), throw new ExprError("bad bin type")); val n = name(args(1))
        (r, _) => r.binVal(n) match { case Some((_, x)) if chk(x) => x; case _ => Unk }
      case 82 => need(1); val n = name(args(0)); (r, _) => r.binVal(n).map(_._1.toLong).getOrElse(0L)
      case 123 => if (args.length % 2 != 1) throw new ExprError("bad cond");
        (r, e) => { var i = 0; var res: Any = null
          while (res == null && i + 1 < fs.length) { fs(i)(r, e) match { case true => res = fs(i + 1)(r, e); case false =>; case _ => res = Unk }; i += 2 }
          if (res == null) fs.last(r, e) else res }
      case 124 => need(1); val n = name(args(0)); (_, e) => e.getOrElse(n, throw new ExprError("unknown variable " + n))
      case 125 => if (args.length % 2 != 1) throw new ExprError("bad let");
        val defs = args.init.grouped(2).map(p => (name(p(0)), comp(p(1)))).toVector; val scope = comp(args.last)
        (r, e) => scope(r, defs.foldLeft(e) { case (env, (n, f)) => env + (n -> f(r, env)) })
      case c => throw new ExprError("unsupported expression op " + c)
    }
  }

  private def ucmp(a: Seq[Byte], b: Seq[Byte]): Int = {
    val n = math.min(a.length, b.length); var i = 0
    while (i < n) { val d = (a(i) & 0xff) - (b(i) & 0xff); if (d != 0) return d; i += 1 }
    a.length - b.length
  }
  private def cmp(op: Int, a: Any, b: Any): Any = {
    val c: Option[Int] = (a, b) match {
      case (Unk, _) | (_, Unk) => return Unk
      case (x: Long, y: Long) => Some(java.lang.Long.compare(x, y))
      case (x: Double, y: Double) => Some(java.lang.Double.compare(x, y))
      case (x: String, y: String) => Some(ucmp(x.getBytes(UTF_8), y.getBytes(UTF_8)))
      case (x: Blob, y: Blob) => Some(ucmp(x.b, y.b))
      case (x: Boolean, y: Boolean) => Some(java.lang.Boolean.compare(x, y))
      case (x: Vector[_], y: Vector[_]) => None
      case (x: Map[_, _], y: Map[_, _]) => None
      case (x: Geo, y: Geo) => None
      case _ => return Unk
    }
    c match {
      case None => op match { case 1 => a == b; case 2 => a != b; case _ => Unk }
      case Some(d) => op match { case 1 => d == 0; case 2 => d != 0; case 3 => d > 0; case 4 => d >= 0; case 5 => d < 0; case _ => d <= 0 }
    }
  }

  private def arith(c: Int, fs: Vector[F]): F = (r, e) => {
    val vs = fs.map(_(r, e))
    if (vs.exists(v => !v.isInstanceOf[Long] && !v.isInstanceOf[Double])) Unk
    else if (c == 30) vs.head match { case d: Double => d.toLong; case x => x }
    else if (c == 31) vs.head match { case l: Long => l.toDouble; case x => x }
    else if (vs.forall(_.isInstanceOf[Long])) {
      val ls = vs.map(_.asInstanceOf[Long])
      c match {
        case 20 => ls.sum; case 21 => if (ls.size == 1) -ls.head else ls.reduce(_ - _); case 22 => ls.product
        case 23 => ls.reduce(_ / _); case 24 => math.pow(ls(0).toDouble, ls(1).toDouble).toLong; case 26 => ls(0) % ls(1)
        case 27 => math.abs(ls.head); case 28 | 29 => ls.head
        case 32 => ls.reduce(_ & _); case 33 => ls.reduce(_ | _); case 34 => ls.reduce(_ ^ _); case 35 => ~ls.head
        case 36 => ls(0) << ls(1); case 37 => ls(0) >>> ls(1); case 38 => ls(0) >> ls(1)
        case 39 => java.lang.Long.bitCount(ls.head).toLong
        case 50 => ls.min; case 51 => ls.max
        case _ => Unk
      }
    } else if (vs.forall(_.isInstanceOf[Double])) {
      val ds = vs.map(_.asInstanceOf[Double])
      c match {
        case 20 => ds.sum; case 21 => if (ds.size == 1) -ds.head else ds.reduce(_ - _); case 22 => ds.product
        case 23 => ds.reduce(_ / _); case 24 => math.pow(ds(0), ds(1)); case 25 => math.log(ds(0)) / math.log(ds(1))
        case 27 => math.abs(ds.head); case 28 => math.floor(ds.head); case 29 => math.ceil(ds.head)
        case 50 => ds.min; case 51 => ds.max
        case _ => Unk
      }
    } else Unk
  }
}
