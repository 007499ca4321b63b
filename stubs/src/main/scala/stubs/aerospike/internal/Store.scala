// Stand-in Aerospike server for tests and local runs: NOT the real database, loopback only.
// This file: in-memory records per namespace, secondary-index declarations, single-record commands, response writer.
package stubs.aerospike.internal

import java.nio.charset.StandardCharsets.UTF_8
import java.io.{ByteArrayOutputStream, DataOutputStream, OutputStream}
import java.util.{Comparator, TreeMap}

/**
 * Keeps records only in memory, in one digest-ordered TreeMap per partition inside each namespace,
 * and applies single-record read and write commands to them under that namespace's lock, answering
 * with numeric result codes. Secondary indexes are only declarations, used for info strings and
 * statistics, and MsgOut buffers reply messages into framed writes. Nothing is persisted, unlike
 * the server, so all records are lost when this object is dropped.
 */
final class Bin(val ptype: Int, val data: Array[Byte])

/** Immutable record; writes replace it. voidTime is in seconds since 2010-01-01 (0 = never expires). */
final case class Rec(digest: Array[Byte], set: String, bins: Vector[(String, Bin)], gen: Int, voidTime: Int,
                     lutNanos: Long, key: Array[Byte]) extends ExpRec {
  def bin(n: String): Option[Bin] = bins.collectFirst { case (`n`, b) => b }
  def binVal(n: String): Option[(Int, Any)] = bin(n).map(b => (b.ptype, Values.bin(b.ptype, b.data)))
  def setName: String = set
  def keyVal: Option[Any] = Option(key).filter(_.nonEmpty).map(k => (k(0) & 0xff) match {
    case 1 => Values.bin(1, k.drop(1)); case 3 => new String(k, 1, k.length - 1, UTF_8); case t => Values.bin(t, k.drop(1)) })
  def size: Long = bins.map(b => b._1.length + b._2.data.length + 8L).sum + 32
  def expired(now: Int): Boolean = voidTime != 0 && voidTime <= now
}

final case class Index(ns: String, name: String, set: String, bin: String, numeric: Boolean) {
  def info: String = s"ns=$ns:indexname=$name:set=${Option(set).getOrElse("NULL")}:bin=$bin:type=${if (numeric) "NUMERIC" else "STRING"}:indextype=DEFAULT:path=NULL:state=RW"
  def value(r: Rec): Option[Any] = r.bin(bin).filter(b => b.ptype == (if (numeric) 1 else 3)).map(b => Values.bin(b.ptype, b.data))
  def covers(r: Rec): Boolean = set == null || set == r.set
}

/** One requested operation: op code, particle type, bin name, value bytes. */
final case class Op(op: Int, ptype: Int, name: String, data: Array[Byte])

/** One record command (single or batch row). */
final case class Cmd(ns: String, set: String, digest: Array[Byte], key: Array[Byte], filter: Expr.F,
                     r1: Int, r2: Int, r3: Int, gen: Int, ttl: Int, ops: Seq[Op])

final case class Result(rc: Int, gen: Int = 0, voidTime: Int = 0, bins: Seq[(String, Bin)] = Nil)

object Store {
  val Partitions = 4096
  val digestOrder: Comparator[Array[Byte]] = new Comparator[Array[Byte]] {
    def compare(a: Array[Byte], b: Array[Byte]): Int = {
      var i = 0
      while (i < a.length && i < b.length) { val d = (a(i) & 0xff) - (b(i) & 0xff); if (d != 0) return d; i += 1 }
      a.length - b.length
    }
  }
  def partitionId(d: Array[Byte]): Int = ((d(0) & 0xff) | ((d(1) & 0xff) << 8)) % Partitions
  def nowCitrus: Int = (System.currentTimeMillis() / 1000 - Expr.CitrusEpoch).toInt
  def nowNanos: Long = System.currentTimeMillis() * 1000000L
}

final class Namespace(val name: String) {
  val parts: Array[TreeMap[Array[Byte], Rec]] = Array.fill(Store.Partitions)(new TreeMap[Array[Byte], Rec](Store.digestOrder))
  def get(d: Array[Byte]): Rec = {
    val p = parts(Store.partitionId(d)); val r = p.get(d)
    if (r != null && r.expired(Store.nowCitrus)) { p.remove(d); null } else r
  }
  def put(r: Rec): Unit = parts(Store.partitionId(r.digest)).put(r.digest, r)
  def remove(d: Array[Byte]): Unit = parts(Store.partitionId(d)).remove(d)
  /** Snapshot of live records of one partition with digest > after (if given). */
  def snapshot(pid: Int, after: Array[Byte]): Seq[Rec] = synchronized {
    val p = parts(pid); val now = Store.nowCitrus
    val m = if (after == null) p else p.tailMap(after, false)
    val it = m.values.iterator; val b = Vector.newBuilder[Rec]
    while (it.hasNext) { val r = it.next(); if (!r.expired(now)) b += r }
    b.result()
  }
  def all: Iterator[Rec] = (0 until Store.Partitions).iterator.flatMap(snapshot(_, null))
}

final class Store(nsNames: Seq[String]) {
  import Store._
  val namespaces: Map[String, Namespace] = nsNames.map(n => n -> new Namespace(n)).toMap
  @volatile var indexes: Vector[Index] = Vector.empty

  def execute(c: Cmd): Result = namespaces.get(c.ns) match {
    case None => Result(20)
    case Some(ns) => ns.synchronized { run(ns, c) }
  }

  private def ok(f: Expr.F, r: Rec): Boolean = f == null || Expr.matches(f, r)

  private def run(ns: Namespace, c: Cmd): Result = {
    val cur = ns.get(c.digest)
    val isWrite = (c.r2 & 3) != 0
    if (!isWrite) {
      if (cur == null) return Result(2)
      if (!ok(c.filter, cur)) return Result(27)
      if (c.ops.exists(_.op != 1)) return Result(4)
      val out = if ((c.r1 & 0x20) != 0) Nil
        else if (c.ops.isEmpty) (if ((c.r1 & 2) != 0) cur.bins else Nil)
        else c.ops.flatMap(o => if (o.op == 1 && o.name.isEmpty) cur.bins else if (o.op == 1) cur.bin(o.name).map(o.name -> _) else Nil)
      return Result(0, cur.gen, cur.voidTime, out)
    }
    if (c.ops.isEmpty && (c.r2 & 2) == 0) return Result(4)
    if (cur != null) {
      if ((c.r2 & 4) != 0 && c.gen != cur.gen) return Result(3)
      if ((c.r2 & 8) != 0 && c.gen <= cur.gen) return Result(3)
      if (!ok(c.filter, cur)) return Result(27)
      if ((c.r2 & 0x20) != 0) return Result(5)
    } else if ((c.r3 & 0x28) != 0 || ((c.r2 & 2) != 0 && c.ops.isEmpty) || c.ops.exists(_.op == 11)) return Result(2)
    if ((c.r2 & 2) != 0 && c.ops.isEmpty) { ns.remove(c.digest); return Result(0) }
    var bins: Vector[(String, Bin)] = if (cur == null || (c.r3 & 0x30) != 0) Vector.empty else cur.bins
    var deleted = false
    val out = Vector.newBuilder[(String, Bin)]
    def get(n: String) = bins.collectFirst { case (`n`, b) => b }
    def set(n: String, b: Bin): Unit = { val i = bins.indexWhere(_._1 == n); bins = if (i >= 0) bins.updated(i, n -> b) else bins :+ (n -> b) }
    for (o <- c.ops) o.op match {
      case 1 => if (o.name.isEmpty) out ++= bins else get(o.name).foreach(b => out += (o.name -> b))
      case 2 => if (o.ptype == 0) bins = bins.filterNot(_._1 == o.name) else set(o.name, new Bin(o.ptype, o.data))
      case 5 | 9 | 10 => val old = get(o.name)
        if (old.exists(_.ptype != o.ptype)) return Result(12)
        set(o.name, new Bin(o.ptype, (o.op, old) match {
          case (_, None) => o.data
          case (9, Some(b)) => b.data ++ o.data
          case (10, Some(b)) => o.data ++ b.data
          case (_, Some(b)) if o.ptype == 1 => java.nio.ByteBuffer.allocate(8).putLong(Values.bin(1, b.data).asInstanceOf[Long] + Values.bin(1, o.data).asInstanceOf[Long]).array()
          case (_, Some(b)) if o.ptype == 2 => java.nio.ByteBuffer.allocate(8).putDouble(Values.bin(2, b.data).asInstanceOf[Double] + Values.bin(2, o.data).asInstanceOf[Double]).array()
          case _ => return Result(12)
        }))
      case 11 =>
      case 14 => deleted = true; bins = Vector.empty
      case _ => return Result(4)
    }
    if (deleted || bins.isEmpty) { if (cur != null) ns.remove(c.digest); return Result(0, 0, 0, out.result()) }
    val now = nowCitrus
    val vt = c.ttl match {
      // A ttl of 0 gives a record that never expires in this stub, whereas the server applies the
      // namespace's default TTL for 0.
      case -1 | 0 => 0
      case -2 => if (cur == null) 0 else cur.voidTime
      case t => now + t
    }
    val rec = Rec(c.digest, if (c.set != null) c.set else if (cur != null) cur.set else null, bins,
      if (cur == null) 1 else (cur.gen + 1) & 0xffff max 1, vt, nowNanos, if (c.key != null) c.key else if (cur != null) cur.key else null)
    ns.put(rec)
    Result(0, rec.gen, rec.voidTime, out.result())
  }

  // ---- info-level operations ----
  def truncate(ns: String, set: String, lut: Long): Boolean = namespaces.get(ns) match {
    case None => false
    case Some(n) => n.synchronized {
      n.parts.foreach(_.values.removeIf(r => (set == null || set == r.set) && (lut <= 0 || r.lutNanos < lut))); true }
  }

  def createIndex(i: Index): Int = synchronized {
    if (!namespaces.contains(i.ns)) 20
    else if (indexes.exists(x => x.ns == i.ns && (x.name == i.name || (x.bin == i.bin && x.set == i.set && x.numeric == i.numeric)))) 200
    else { indexes :+= i; 0 }
  }
  def dropIndex(ns: String, name: String): Boolean = synchronized {
    val before = indexes.size; indexes = indexes.filterNot(x => x.ns == ns && x.name == name); indexes.size != before
  }
  def indexStats(i: Index): String = {
    val vals = namespaces(i.ns).all.filter(i.covers).flatMap(i.value).toVector
    val bvals = vals.distinct.size
    s"keys=$bvals;entries=${vals.size};entries_per_bval=${math.max(1, if (bvals == 0) 1 else vals.size / bvals)};entries_per_rec=1;load_pct=100;loadtime=0;stat_gc_recs=0"
  }
  def setStats(ns: String): String = namespaces.get(ns).toSeq.flatMap(n => n.all.toVector.groupBy(r => Option(r.set).getOrElse("")).map {
    // tombstones, truncate_lut and sindexes are fixed at zero in this stub, even when indexes are
    // declared for the namespace, where the server reports its actual values.
    case (s, rs) => s"ns=$ns:set=$s:objects=${rs.size}:tombstones=0:truncate_lut=0:sindexes=0:index_populating=false"
  }).mkString(";")
  def count(ns: String): Long = namespaces.get(ns).map(n => n.synchronized(n.parts.map(_.size.toLong).sum)).getOrElse(0L)
}

/** Buffered response writer: messages are grouped into protocol frames of type 3. */
final class MsgOut(sock: OutputStream) {
  private val buf = new ByteArrayOutputStream(1 << 16)
  private val d = new DataOutputStream(buf)
  def header(r3: Int, rc: Int, gen: Int, ttl: Int, idx: Int, nf: Int, no: Int): Unit = {
    d.writeByte(22); d.writeByte(0); d.writeByte(0); d.writeByte(r3); d.writeByte(0); d.writeByte(rc)
    d.writeInt(gen); d.writeInt(ttl); d.writeInt(idx); d.writeShort(nf); d.writeShort(no)
  }
  def field(t: Int, data: Array[Byte]): Unit = { d.writeInt(data.length + 1); d.writeByte(t); d.write(data) }
  def bin(name: String, b: Bin): Unit = {
    val nb = name.getBytes(UTF_8)
    d.writeInt(4 + nb.length + b.data.length); d.writeByte(1); d.writeByte(b.ptype); d.writeByte(0); d.writeByte(nb.length)
    d.write(nb); d.write(b.data)
  }
  def row(r: Result, idx: Int): Unit = { header(0, r.rc, r.gen, r.voidTime, idx, 0, r.bins.size); r.bins.foreach(b => bin(b._1, b._2)) }
  def last(rc: Int): Unit = { header(1, rc, 0, 0, 0, 0, 0); flush() }
  def maybeFlush(): Unit = if (buf.size > (128 << 10)) flush()
  def flush(): Unit = {
    val h = new DataOutputStream(sock)
    h.writeLong((2L << 56) | (3L << 48) | buf.size); buf.writeTo(sock); buf.reset(); sock.flush()
  }
}

