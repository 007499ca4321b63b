package com.aerospike.spark

import org.apache.spark.sql.SparkSession
import stubs.aerospike.StandInServer

/**
 * One stand-in server and one local Spark session for all the tests of this JVM.
 */
object TestSupport {
  lazy val server: StandInServer = StandInServer.start(namespaces = Seq("test", "fakenamespace"))

  lazy val seedHost: String = s"127.0.0.1:${server.port}"

  /** The session, made the active one of the calling thread (a test with a timeout runs in its own). */
  def spark: SparkSession = {
    SparkSession.setActiveSession(session)
    session
  }

  private lazy val session: SparkSession = {
    val session = SparkSession.builder().master("local[2]").appName("aerospike-spark-tests")
      .config("spark.ui.enabled", "false")
      .config("spark.sql.shuffle.partitions", "2")
      .config("aerospike.seedhost", seedHost)
      .config("aerospike.namespace", "test")
      .config("aerospike.partition.factor", "2")
      .getOrCreate()
    session.sparkContext.setLogLevel("WARN")
    session
  }

  def config(options: (String, Any)*): AerospikeConfig =
    AerospikeConfig.newConfig(Map(AerospikeConfig.SeedHost -> seedHost) ++ options)
}
