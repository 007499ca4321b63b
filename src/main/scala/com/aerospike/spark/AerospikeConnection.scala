/*
 * Caches one AerospikeClient for each distinct option map, along with the event loops the client
 * was built on. getClient looks the map up under the object's lock and reuses the client only if
 * its loops are still current and it is connected. Otherwise it closes the old client and connects
 * a new one to the seed hosts. A new client takes default policies from the policy builders and an
 * optional auth mode. When TLS is enabled, it also gets an SSL context loaded from the configured
 * key and trust stores.
 */
package com.aerospike.spark

import java.io.FileInputStream
import java.math.BigInteger
import java.nio.file.{Files, Paths}
import java.security.KeyStore

import javax.net.ssl.{KeyManagerFactory, SSLContext, TrustManagerFactory}

import scala.collection.mutable

import com.aerospike.client.{AerospikeClient, Host, Log}
import com.aerospike.client.async.EventLoops
import com.aerospike.client.policy.{ClientPolicy, TlsPolicy}
import com.aerospike.spark.policy.{BatchPolicyBuilder, PolicyBuilder, QueryPolicyBuilder, ScanPolicyBuilder, WritePolicyBuilder}
import com.aerospike.spark.query.EventLoopProvider
import com.aerospike.spark.utility.AerospikeTLSConstants._
import org.apache.spark.TaskContext
import org.apache.spark.internal.Logging

/**
 * One client for each distinct configuration, shared by the tasks of this JVM. A client whose
 * event loops were closed (AerospikeResourceCleanup.onJobEnd) is replaced by a new one.
 */
object AerospikeConnection extends Logging {
  /**
   * The key is the whole option map, so configs that differ in any setting, even the set name, get
   * separate clients.
   */
  private val clients = mutable.Map[Map[String, Any], (AerospikeClient, EventLoops)]()

  Log.setCallback(new AerospikeJavaClientLogger)

  /**
   * The partition id is used only in the log line written on connect.
   */
  def getClient(config: AerospikeConfig): AerospikeClient = getClient(config, TaskContext.getPartitionId())

  def getClient(config: AerospikeConfig, partitionId: Int): AerospikeClient = synchronized {
    // Loops are sized by aerospike.eventloop.size, or by the processor count; the instance
    // returned is compared by reference below.
    val eventLoops = EventLoopProvider.getEventLoops(config.getIfNotEmpty(AerospikeConfig.EventLoopSize,
      Runtime.getRuntime.availableProcessors).toString.toInt)
    clients.get(config.properties) match {
      // Reuse needs the very same EventLoops instance and a live connection.
      case Some((client, loops)) if (loops eq eventLoops) && client.isConnected => client
      case old =>
        // old is an Option, so a stale client is closed before its entry is overwritten, and
        // nothing happens on a first connect.
        old.foreach(_._1.close())
        logInfo(s"partition-id: $partitionId, connecting to ${config.get(AerospikeConfig.SeedHost)}")
        val client = new AerospikeClient(clientPolicy(config, eventLoops), hosts(config): _*)
        clients(config.properties) = (client, eventLoops)
        client
    }
  }

  def closeClient(client: AerospikeClient): Unit = synchronized {
    // Drops every entry holding this exact instance; the client is closed even if it was never
    // cached.
    clients.retain((_, entry) => entry._1 ne client)
    client.close()
  }

  def cleanAll(): Unit = synchronized {
    clients.values.foreach(_._1.close())
    clients.clear()
  }

  private def hosts(config: AerospikeConfig): Seq[Host] = {
    val seeds = config.getIfNotEmpty(AerospikeConfig.SeedHost, "localhost:3000").toString
    val tlsName = config.getIfNotEmpty(TlsName, null)
    Host.parseHosts(seeds, 3000).toSeq.map(h =>
      if (tlsName == null) h else new Host(h.name, tlsName.toString, h.port))
  }

  private def clientPolicy(config: AerospikeConfig, eventLoops: EventLoops): ClientPolicy = {
    val policy = new ClientPolicy()
    policy.eventLoops = eventLoops
    policy.readPolicyDefault = new PolicyBuilder(config).getPolicy()
    policy.writePolicyDefault = WritePolicyBuilder(config).getWritePolicy
    policy.scanPolicyDefault = ScanPolicyBuilder(config).getScanPolicy()
    policy.queryPolicyDefault = QueryPolicyBuilder(config).getQueryPolicy
    policy.batchPolicyDefault = new BatchPolicyBuilder(config).getBatchPolicy
    Option(config.getIfNotEmpty(AuthMode, null)).foreach(m =>
      policy.authMode = com.aerospike.client.policy.AuthMode.valueOf(m.toString.trim.toUpperCase))
    if (config.getIfNotEmpty(EnableTls, "false").toString.trim.toBoolean) policy.tlsPolicy = tlsPolicy(config)
    policy
  }

  private def list(config: AerospikeConfig, key: String): Option[Array[String]] =
    // Blank items are dropped, so " TLSv1.2, ,TLSv1.3" yields two entries; a blank setting gives
    // None.
    Option(config.getIfNotEmpty(key, null)).map(_.toString.split(",").map(_.trim).filter(_.nonEmpty))

  private def password(config: AerospikeConfig, key: String): Array[Char] =
    // The setting names a file whose trimmed content is the password.
    Option(config.getIfNotEmpty(key, null))
      .map(f => new String(Files.readAllBytes(Paths.get(f.toString))).trim.toCharArray).orNull

  private def keyStore(config: AerospikeConfig, fileKey: String, passwordKey: String, typeKey: String) =
    Option(config.getIfNotEmpty(fileKey, null)).map { file =>
      val store = KeyStore.getInstance(config.getIfNotEmpty(typeKey, KeyStore.getDefaultType).toString)
      val in = new FileInputStream(file.toString)
      // The stream is closed even when loading fails.
      try store.load(in, password(config, passwordKey)) finally in.close()
      store
    }

  private def tlsPolicy(config: AerospikeConfig): TlsPolicy = {
    val tls = new TlsPolicy()
    val keyManagers = keyStore(config, KeystoreStoreFile, KeystoreStorePasswordFile, KeystoreStoreType).map { store =>
      val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
      // Without a key-password file, the store password unlocks the private key.
      val keyPassword = Option(password(config, KeystoreKeyPasswordFile))
        .getOrElse(password(config, KeystoreStorePasswordFile))
      kmf.init(store, keyPassword)
      kmf.getKeyManagers
    }
    val trustManagers = keyStore(config, TruststoreStoreFile, TruststoreStorePasswordFile, TruststoreStoreType).map { store =>
      val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
      tmf.init(store)
      tmf.getTrustManagers
    }
    val context = SSLContext.getInstance("TLS")
    // With a null array, SSLContext uses the JVM's default managers, so a keystore or a truststore
    // alone is enough.
    context.init(keyManagers.orNull, trustManagers.orNull, null)
    tls.context = context
    list(config, TlsProtocols).foreach(p => tls.protocols = p)
    list(config, TlsCiphers).foreach(c => tls.ciphers = c)
    // Serial numbers are parsed as decimal integers.
    list(config, RevokedCertificates).foreach(r => tls.revokeCertificates = r.map(new BigInteger(_)))
    tls.forLoginOnly = config.getIfNotEmpty(ForLoginOnly, "false").toString.trim.toBoolean
    tls
  }
}
