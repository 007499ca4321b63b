// Stand-in Aerospike server for tests and local runs: NOT the real database, loopback only.
// It speaks enough of the client wire protocol (info + message protocol) for the project's tests and
// example: one node owning all 4096 partitions, records held in memory, nothing persisted.
// This file: sockets (plain or TLS), the info protocol and the message dispatch (single, batch, scan/query).
package stubs.aerospike

import java.io._
import java.net.{InetAddress, ServerSocket, Socket}
import java.nio.charset.StandardCharsets.UTF_8
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.Inflater
import javax.net.ssl.{KeyManagerFactory, SSLContext}
import stubs.aerospike.internal._

final case class TlsSettings(keyStoreFile: String, keyStorePassword: String, keyStoreType: String = "PKCS12")

object StandInServer {
  /** port 0 = choose a free port. Listens on 127.0.0.1 only; returns once it accepts connections. */
  def start(port: Int = 0, namespaces: Seq[String] = Seq("test"), tls: Option[TlsSettings] = None): StandInServer = {
    val addr = InetAddress.getByName("127.0.0.1")
    val ss = tls match {
      case None => new ServerSocket(port, 128, addr)
      case Some(t) =>
        val pw = t.keyStorePassword.toCharArray
        val ks = KeyStore.getInstance(t.keyStoreType)
        val in = new FileInputStream(t.keyStoreFile)
        try ks.load(in, pw) finally in.close()
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
        kmf.init(ks, pw)
        val ctx = SSLContext.getInstance("TLS")
        ctx.init(kmf.getKeyManagers, null, null)
        ctx.getServerSocketFactory.createServerSocket(port, 128, addr)
    }
    new StandInServer(ss, namespaces)
  }

  /** args: [port] [ns,ns...] [--keystore FILE --storepass PASS [--storetype TYPE]] */
  def main(args: Array[String]): Unit = {
    val (opts, pos) = args.toList.foldLeft((Map.empty[String, String], Vector.empty[String], Option.empty[String])) {
      case ((o, p, Some(k)), a) => (o + (k -> a), p, None)
      case ((o, p, None), a) if a.startsWith("--") => (o, p, Some(a.drop(2)))
      case ((o, p, None), a) => (o, p :+ a, None)
    } match { case (o, p, _) => (o, p) }
    val tls = opts.get("keystore").map(f => TlsSettings(f, opts.getOrElse("storepass", ""), opts.getOrElse("storetype", "PKCS12")))
    val s = start(pos.headOption.map(_.toInt).getOrElse(3000), pos.lift(1).map(_.split(',').toSeq).getOrElse(Seq("test")), tls)
    println(s"Stand-in Aerospike server (not the real database) listening on 127.0.0.1:${s.port}${if (tls.isDefined) " (TLS)" else ""}")
    Thread.sleep(Long.MaxValue)
  }

  def int(b: Array[Byte], o: Int): Int =
    ((b(o) & 0xff) << 24) | ((b(o + 1) & 0xff) << 16) | ((b(o + 2) & 0xff) << 8) | (b(o + 3) & 0xff)
  def short(b: Array[Byte], o: Int): Int = ((b(o) & 0xff) << 8) | (b(o + 1) & 0xff)
  def long(b: Array[Byte], o: Int): Long = (int(b, o).toLong << 32) | (int(b, o + 4) & 0xffffffffL)
}

final class StandInServer private (ss: ServerSocket, nsNames: Seq[String]) {
  import StandInServer.{int, long, short}
  private[aerospike] val store = new Store(nsNames)
  def port: Int = ss.getLocalPort
  private val nodeName = f"BB9${port}%013X"
  private val conns = ConcurrentHashMap.newKeySet[Socket]()
  @volatile private var closed = false

  private val acceptor = new Thread(new Runnable {
    def run(): Unit = while (!closed) try {
      val s = ss.accept(); conns.add(s)
      val t = new Thread(new Runnable { def run(): Unit = serve(s) }, "standin-conn-" + port); t.setDaemon(true); t.start()
    } catch { case _: IOException => }
  }, "standin-accept-" + port)
  acceptor.setDaemon(true); acceptor.start()

  def close(): Unit = { closed = true; try ss.close() catch { case _: IOException => }; conns.forEach(s => try s.close() catch { case _: IOException => }) }

  /** Declares a secondary index directly (like the client's createIndex). */
  def createIndex(ns: String, set: String, indexName: String, bin: String, numeric: Boolean): Unit = {
    val rc = store.createIndex(Index(ns, indexName, set, bin, numeric))
    if (rc != 0) throw new IllegalArgumentException(s"createIndex $indexName failed with result code $rc")
  }

  private def serve(s: Socket): Unit = try {
    s.setTcpNoDelay(true)
    val in = new DataInputStream(new BufferedInputStream(s.getInputStream))
    val out = new BufferedOutputStream(s.getOutputStream, 1 << 16)
    while (!closed) {
      val proto = in.readLong()
      val body = new Array[Byte]((proto & 0xffffffffffffL).toInt)
      in.readFully(body)
      handle(((proto >> 48) & 0xff).toInt, body, out)
    }
  } catch { case _: IOException => } finally { conns.remove(s); try s.close() catch { case _: IOException => } }

  private def handle(tpe: Int, body: Array[Byte], out: OutputStream): Unit = tpe match {
    case 1 =>
      val resp = info(new String(body, UTF_8)).getBytes(UTF_8)
      new DataOutputStream(out).writeLong((2L << 56) | (1L << 48) | resp.length); out.write(resp); out.flush()
    case 3 => message(body, new MsgOut(out))
    case 4 =>
      val full = new Array[Byte](long(body, 0).toInt); val inf = new Inflater()
      try { inf.setInput(body, 8, body.length - 8); inf.inflate(full) } finally inf.end()
      handle(((long(full, 0) >> 48) & 0xff).toInt, full.drop(8), out)
    case _ => throw new IOException("unsupported message type " + tpe) // e.g. security: not enabled here
  }

  // ---------------- info protocol ----------------
  private val features = "peers;cdt-list;cdt-map;cluster-stable;float;geo;sindex-exists;pscans;pquery;query-show;batch-any;" +
    "relaxed-sc;replicas;truncate-namespace;blob-bits;udf;xdr"
  private def replicas = {
    val bitmap = Base64.getEncoder.encodeToString(Array.fill[Byte](Store.Partitions / 8)(-1))
    store.namespaces.keys.toSeq.sorted.map(n => s"$n:0,1,$bitmap").mkString(";")
  }
  private def info(req: String): String = {
    val names = req.split('\n').filter(_.nonEmpty)
    val asked = if (names.nonEmpty) names.toSeq else Seq("node", "build", "edition", "version", "features", "partition-generation")
    asked.map(n => n + "\t" + infoValue(n) + "\n").mkString
  }

  private def infoValue(cmd: String): String = {
    val (name, params) = cmd.indexOf(':') match {
      case -1 => (cmd, Map.empty[String, String])
      case i => (cmd.take(i), cmd.drop(i + 1).split(';').filter(_.nonEmpty).map { kv =>
        val j = kv.indexOf('='); if (j < 0) kv -> "" else kv.take(j) -> kv.drop(j + 1) }.toMap)
    }
    def nsOk(ns: String) = store.namespaces.contains(ns)
    name match {
      case "node" => nodeName
      case "partition-generation" | "peers-generation" | "rebalance-generation" => "1"
      case "features" => features
      case "cluster-name" => "null"
      case "peers-clear-std" | "peers-clear-alt" | "peers-tls-std" | "peers-tls-alt" => s"1,$port,[]"
      case "service-clear-std" | "service-clear-alt" | "service-tls-std" | "service-tls-alt" | "service" => s"127.0.0.1:$port"
      case "replicas" => replicas
      case "rack-ids" => store.namespaces.keys.toSeq.sorted.map(_ + ":0").mkString(";")
      case "namespaces" => nsNames.mkString(";")
      // The version and build strings are fixed here, while a real server reports the build it
      // runs.
      case "version" => "Aerospike Stand-in Server build 7.0.0.0"
      case "build" => "7.0.0.0"
      case "edition" => "Aerospike Stand-in Edition"
      // Every flag is fixed at false here, while a real server reports the contents of its loaded
      // feature-key file.
      case "feature-key" => "asdb-change-notification=false;asdb-compression=false;asdb-encryption-at-rest=false;" +
        "asdb-pmem=false;asdb-strong-consistency=false;raf-realtime-analysis-framework=false;spark-connector=false"
      // Only cluster_size and the object count are returned, while a real server's statistics
      // carry many more values.
      case "statistics" => s"cluster_size=1;objects=${nsNames.map(store.count).sum}"
      // The cluster key is a constant here and the parameters are ignored, while a real server's
      // key changes whenever the cluster changes.
      case "cluster-stable" => "1A2B3C4D5E6F"
      case "truncate" | "truncate-namespace" =>
        val ns = params.getOrElse("namespace", "")
        if (!nsOk(ns)) "ERROR:20:namespace not found"
        else { store.truncate(ns, if (name == "truncate") params.getOrElse("set", null) else null, params.get("lut").map(_.toLong).getOrElse(0L)); "ok" }
      // A real server also builds geospatial indexes, list and map collection indexes and indexes
      // on a CDT context; here each of these is refused with code 4.
      case "sindex-create" =>
        val ns = params.getOrElse("ns", ""); val data = params.getOrElse("indexdata", "").split(',')
        if (!nsOk(ns)) "FAIL:20:namespace not found"
        else if (data.length != 2 || !Set("NUMERIC", "STRING").contains(data(1).toUpperCase) || params.contains("context") ||
          params.get("indextype").exists(_.toUpperCase != "DEFAULT")) "FAIL:4:only DEFAULT NUMERIC/STRING bin indexes are supported"
        else store.createIndex(Index(ns, params.getOrElse("indexname", ""), params.get("set").filter(_.nonEmpty).orNull, data(0),
          data(1).equalsIgnoreCase("NUMERIC"))) match { case 0 => "OK"; case 200 => "FAIL:200:Index already exists"; case c => s"FAIL:$c:error" }
      case "sindex-delete" =>
        if (store.dropIndex(params.getOrElse("ns", ""), params.getOrElse("indexname", ""))) "OK" else "FAIL:201:Index does not exist"
      case "sindex-exists" => store.indexes.exists(i => i.ns == params.getOrElse("ns", "") && i.name == params.getOrElse("indexname", "")).toString
      case "sindex-stat" => findIndex(params.getOrElse("ns", ""), params.getOrElse("indexname", ""))
      case "sindex-list" => store.indexes.filter(i => params.get("ns").forall(_ == i.ns)).map(_.info).mkString(";")
      case "sindex" => store.indexes.map(_.info).mkString(";")
      case "sets" => nsNames.map(store.setStats).filter(_.nonEmpty).mkString(";")
      case n if n.startsWith("sindex/") => n.split('/') match {
        case Array(_, ns) => store.indexes.filter(_.ns == ns).map(_.info).mkString(";")
        case Array(_, ns, idx) => findIndex(ns, idx)
        case _ => "ERROR:4:bad command"
      }
      case n if n.startsWith("sets/") => store.setStats(n.drop(5))
      case n if n.startsWith("namespace/") => val ns = n.drop(10)
        // Apart from the object count every value is fixed, while a real server reports its
        // configured storage, replication and TTL settings.
        if (nsOk(ns)) s"objects=${store.count(ns)};replication-factor=1;effective_replication_factor=1;default-ttl=0;nsup-period=0;storage-engine=memory;strong-consistency=false"
        else "ERROR:20:namespace not found"
      case _ => "ERROR:4:unrecognized command"
    }
  }
  private def findIndex(ns: String, name: String): String =
    store.indexes.find(i => i.ns == ns && i.name == name).map(store.indexStats).getOrElse("FAIL:201:Index not found")

  // ---------------- message protocol ----------------
  private def fields(b: Array[Byte], off: Int, n: Int): (Map[Int, Array[Byte]], Int) = {
    var p = off; var m = Map.empty[Int, Array[Byte]]
    for (_ <- 0 until n) { val len = int(b, p); m += (b(p + 4) & 0xff) -> java.util.Arrays.copyOfRange(b, p + 5, p + 4 + len); p += 4 + len }
    (m, p)
  }
  private def ops(b: Array[Byte], off: Int, n: Int): (Vector[Op], Int) = {
    var p = off; val v = Vector.newBuilder[Op]
    for (_ <- 0 until n) {
      val size = int(b, p); val nl = b(p + 7) & 0xff
      v += Op(b(p + 4) & 0xff, b(p + 5) & 0xff, new String(b, p + 8, nl, UTF_8), java.util.Arrays.copyOfRange(b, p + 8 + nl, p + 4 + size))
      p += 4 + size
    }
    (v.result(), p)
  }
  private def str(f: Map[Int, Array[Byte]], t: Int): String = f.get(t).map(new String(_, UTF_8)).orNull
  private def exp(f: Map[Int, Array[Byte]]): Either[Int, Expr.F] = f.get(43) match {
    case None => Right(null)
    case Some(e) => try Right(Expr.compile(e)) catch { case _: ExprError | _: RuntimeException => Left(4) }
  }

  private def message(b: Array[Byte], out: MsgOut): Unit = {
    val hs = b(0) & 0xff
    val (f, p) = fields(b, hs, short(b, 18))
    val (o, _) = ops(b, p, short(b, 20))
    val (r1, r2, r3) = (b(1) & 0xff, b(2) & 0xff, b(3) & 0xff)
    if (f.contains(41)) batch(f, out)
    else if (f.contains(4)) {
      val r = (if (f.contains(31)) Left(4) else exp(f)) match {
        case Left(rc) => Result(rc)
        case Right(fe) => try store.execute(Cmd(str(f, 0), str(f, 1), f(4), f.get(2).orNull, fe, r1, r2, r3, int(b, 6), int(b, 10), o))
          catch { case _: RuntimeException => Result(4) }
      }
      out.row(r, 0); out.flush()
    } else scan(f, o, r1, r2, out)
  }

  private def batch(top: Map[Int, Array[Byte]], out: MsgOut): Unit = {
    val f = top(41); val topExp = exp(top)
    var p = 5
    var prev: Cmd = null; var prevExp: Either[Int, Expr.F] = topExp
    for (_ <- 0 until int(f, 0)) {
      val idx = int(f, p); val digest = java.util.Arrays.copyOfRange(f, p + 4, p + 24); p += 24
      val t = f(p) & 0xff; p += 1
      val (cmd, e) = if (t == 1 && prev != null) (prev.copy(digest = digest, key = null), prevExp) else {
        var r1 = 0; var r2 = 0; var r3 = 0; var gen = 0; var ttl = 0
        if (t == 0) { r1 = f(p) & 0xff; p += 1 }
        if ((t & 2) != 0) { r1 = f(p) & 0xff; r2 = f(p + 1) & 0xff; r3 = f(p + 2) & 0xff; p += 3 }
        if ((t & 4) != 0) { gen = short(f, p); p += 2 }
        if ((t & 8) != 0) { ttl = int(f, p); p += 4 }
        val (fs, p2) = fields(f, p + 4, short(f, p))
        val (os, p3) = ops(f, p2, short(f, p + 2))
        p = p3
        val e = if (fs.contains(31)) Left(4) else if (fs.contains(43)) exp(fs) else topExp
        (Cmd(str(fs, 0), str(fs, 1), digest, fs.get(2).orNull, e.right.toOption.orNull, r1, r2, r3, gen, ttl, os), e)
      }
      prev = cmd; prevExp = e
      val r = e match { case Left(rc) => Result(rc); case _ => try store.execute(cmd) catch { case _: RuntimeException => Result(4) } }
      out.row(r, idx); out.maybeFlush()
    }
    out.last(0)
  }

  private def scan(f: Map[Int, Array[Byte]], o: Vector[Op], r1: Int, r2: Int, out: MsgOut): Unit = {
    val ns = store.namespaces.get(str(f, 0)).orNull
    val set = Option(str(f, 1)).filter(_.nonEmpty).orNull
    val fe = exp(f)
    // secondary-index filter: count(1) nameLen(1) name type(1) beginLen(4) begin endLen(4) end
    val idx: Either[Int, Option[Rec => Boolean]] = f.get(22) match {
      case None => Right(None)
      case Some(_) if f.contains(23) || f.contains(26) => Left(201)
      case Some(r) =>
        val nl = r(1) & 0xff; val bin = new String(r, 2, nl, UTF_8); val vt = r(2 + nl) & 0xff
        val bl = int(r, 3 + nl); val begin = java.util.Arrays.copyOfRange(r, 7 + nl, 7 + nl + bl)
        val end = java.util.Arrays.copyOfRange(r, 11 + nl + bl, 11 + nl + bl + int(r, 7 + nl + bl))
        store.indexes.find(i => ns != null && i.ns == ns.name && i.bin == bin && (i.set == null || i.set == set) &&
          ((vt == 1 && i.numeric) || (vt == 3 && !i.numeric))) match {
          case None => Left(201)
          case Some(i) if i.numeric =>
            val (lo, hi) = (Values.bin(1, begin).asInstanceOf[Long], Values.bin(1, end).asInstanceOf[Long])
            Right(Some(r => i.covers(r) && i.value(r).exists { case v: Long => v >= lo && v <= hi; case _ => false }))
          case Some(i) => val s = new String(begin, UTF_8); Right(Some(r => i.covers(r) && i.value(r).contains(s)))
        }
    }
    val err = if (ns == null) 20 else if ((r2 & 1) != 0 || f.contains(30) || f.contains(33)) 4
      else fe.left.toOption.orElse(idx.left.toOption).getOrElse(0)
    if (err != 0) { out.last(err); return }
    val filter = fe.right.get; val sidx = idx.right.get
    val pids: Seq[(Int, Array[Byte])] = {
      val full = f.get(11).toSeq.flatMap(a => a.grouped(2).map(x => ((x(0) & 0xff) | ((x(1) & 0xff) << 8), null: Array[Byte])))
      val part = f.get(12).toSeq.flatMap(a => a.grouped(20).map(d => (Store.partitionId(d), d)))
      if (full.isEmpty && part.isEmpty) (0 until Store.Partitions).map(i => (i, null: Array[Byte])) else full ++ part
    }
    val max = f.get(13).map(long(_, 0)).getOrElse(0L)
    val names = o.filter(x => x.op == 1 && x.name.nonEmpty).map(_.name)
    var sent = 0L
    for ((pid, after) <- pids) {
      val it = ns.snapshot(pid, after).iterator
      while (it.hasNext) {
        val r = it.next()
        if ((set == null || set == r.set) && sidx.forall(_(r)) && (filter == null || Expr.matches(filter, r))) {
          if (max > 0 && sent >= max) { out.last(0); return }
          val bins = if ((r1 & 0x20) != 0) Nil else if (names.nonEmpty) names.flatMap(n => r.bin(n).map(n -> _)) else r.bins
          val kf = Seq(0 -> ns.name.getBytes(UTF_8)) ++ Option(r.set).map(1 -> _.getBytes(UTF_8)) ++ Seq(4 -> r.digest) ++ Option(r.key).map(2 -> _)
          out.header(0, 0, r.gen, r.voidTime, 0, kf.size, bins.size)
          kf.foreach(x => out.field(x._1, x._2)); bins.foreach(x => out.bin(x._1, x._2))
          sent += 1; out.maybeFlush()
        }
      }
      out.header(4, 0, pid, 0, 0, 0, 0)
    }
    out.last(0)
  }
}
