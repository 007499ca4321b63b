/*
 * Checks how the connector gets, shares and closes Aerospike clients, against the local server
 * that TestSupport starts. The first test covers caching by config, replacing a closed client and
 * failing quickly on a seed host that does not answer. The second builds PKCS12 key and trust
 * stores with the JDK's keytool, starts a TLS server and reads back a written record. The third
 * registers AerospikeResourceCleanup and a second listener behind it, then checks that each read
 * still succeeds once the event loops of the job before it have terminated.
 */
package com.aerospike.spark

import java.nio.file.{Files, Path}
import java.util.concurrent.{Semaphore, TimeUnit}

import scala.sys.process._

import com.aerospike.client.{AerospikeException, Bin, Key}
import com.aerospike.client.async.NettyEventLoops
import com.aerospike.spark.query.EventLoopProvider
import com.aerospike.spark.utility.{AerospikeResourceCleanup, AerospikeTLSConstants => Tls, ServerUtil}
import org.apache.spark.scheduler.{SparkListener, SparkListenerJobEnd}
import org.junit.Assert._
import org.junit.Test
import stubs.aerospike.{StandInServer, TlsSettings}

class AerospikeConnectionTest {

  @Test def connectsSharesAndReportsTheServer(): Unit = {
    val config = TestSupport.config()
    val client = AerospikeConnection.getClient(config)
    // The three-argument overload returns the very instance the plain call made, so the extra
    // argument does not produce a second client for the same config.
    assertSame(client, AerospikeConnection.getClient(config, 3))
    assertTrue(ServerUtil.batchWriteSupported(client))
    // A closed client is not handed out again.
    AerospikeConnection.closeClient(client)
    val next = AerospikeConnection.getClient(config)
    assertNotSame(client, next)
    assertTrue(next.isConnected)

    // Nothing listens on port 1, so getClient must throw; the 10-second bound fails the test if
    // connecting blocks or retries much longer than that.
    val started = System.nanoTime()
    assertThrows(classOf[AerospikeException],
      () => AerospikeConnection.getClient(TestSupport.config(AerospikeConfig.SeedHost -> "127.0.0.1:1")))
    assertTrue((System.nanoTime() - started) < TimeUnit.SECONDS.toNanos(10))
  }

  @Test def connectsOverTls(): Unit = {
    val dir = Files.createTempDirectory("aerospike-tls")
    def keytool(args: String*): Unit =
      // Runs the keytool of the running JVM; `.!` waits for the process and returns its exit code,
      // which must be 0.
      assertEquals(0, (Seq(s"${System.getProperty("java.home")}/bin/keytool") ++ args).!)
    val keyStore = dir.resolve("server.p12").toString
    val trustStore = dir.resolve("trust.p12").toString
    // The certificate's SAN names "standin", the same name the client passes as TlsName below, so
    // hostname checking can match.
    keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=standin", "-ext", "SAN=dns:standin",
      "-validity", "2", "-keystore", keyStore, "-storetype", "PKCS12", "-storepass", "secret1")
    keytool("-exportcert", "-alias", "server", "-keystore", keyStore, "-storepass", "secret1",
      "-file", dir.resolve("server.crt").toString)
    // Only the exported certificate goes into a separate trust store with its own password, so the
    // client trusts this server's certificate alone.
    keytool("-importcert", "-noprompt", "-alias", "server", "-file", dir.resolve("server.crt").toString,
      "-keystore", trustStore, "-storetype", "PKCS12", "-storepass", "secret2")
    // The trust store password reaches the client through a file rather than inline.
    val passwordFile: Path = Files.write(dir.resolve("trust.pass"), "secret2\n".getBytes)

    val server = StandInServer.start(tls = Some(TlsSettings(keyStore, "secret1")))
    try {
      val client = AerospikeConnection.getClient(AerospikeConfig.newConfig(Map(
        AerospikeConfig.SeedHost -> s"127.0.0.1:${server.port}",
        Tls.EnableTls -> "true", Tls.TlsName -> "standin",
        Tls.TruststoreStoreFile -> trustStore, Tls.TruststoreStorePasswordFile -> passwordFile.toString,
        Tls.TruststoreStoreType -> "PKCS12", Tls.TlsProtocols -> "TLSv1.2")))
      val key = new Key("test", "tls", "k")
      client.put(null, key, new Bin("b", 1L))
      assertEquals(1L, client.get(null, key).getLong("b"))
      // Closed inside the try so the client goes before the server does in the finally.
      AerospikeConnection.closeClient(client)
    } finally server.close()
  }

  /**
   * With a timeout JUnit runs the body on another thread, which is why TestSupport.spark sets the
   * active session on each call.
   */
  @Test(timeout = 120000) def aJobAfterTheCleanupStillWorks(): Unit = {
    val spark = TestSupport.spark
    import spark.implicits._
    val cleanup = AerospikeResourceCleanup()
    // Counts finished jobs: the listener below releases one permit per job end, and the loop takes
    // one before each read.
    val jobsEnded = new Semaphore(0)
    // Listeners of the shared queue run in order, so this one sees a job end after the cleanup has.
    val afterCleanup = new SparkListener {
      override def onJobEnd(jobEnd: SparkListenerJobEnd): Unit = jobsEnded.release()
    }
    spark.sparkContext.addSparkListener(cleanup)
    spark.sparkContext.addSparkListener(afterCleanup)
    // A def, so each call asks the provider again and picks up new loops once the cleanup has shut
    // the old ones down.
    def loops = EventLoopProvider.getEventLoops(1).asInstanceOf[NettyEventLoops]
    try {
      var used = loops
      Seq(("a", 1L), ("b", 2L)).toDF("id", "n").write.mode("append").format("aerospike")
        .option("aerospike.set", "cleanup").option("aerospike.updateByKey", "id").save()
      // Each read, with the same settings, starts once the loops of the job before have terminated.
      for (_ <- 1 to 2) {
        // Waits for the previous job (first the write, then the first read) to end and the cleanup
        // to have run for it.
        assertTrue(jobsEnded.tryAcquire(30, TimeUnit.SECONDS))
        // Polls until the loop group used by that job has terminated, so the read below cannot
        // reuse loops that are shutting down.
        while (!used.get(0).get.parent.isTerminated) Thread.sleep(50)
        used = loops
        assertEquals(Seq("a", "b"), spark.read.format("aerospike").option("aerospike.set", "cleanup").load()
          .select("id").as[String].collect().sorted.toSeq)
      }
    } finally {
      // Removed so other tests sharing the session do not keep this cleanup or release this
      // semaphore.
      spark.sparkContext.removeSparkListener(cleanup)
      spark.sparkContext.removeSparkListener(afterCleanup)
    }
  }
}
