package com.aerospike.spark.devutility

import com.aerospike.client.Info
import com.aerospike.client.AerospikeClient
import com.aerospike.spark.feature.FeatureKey
import scala.collection.JavaConversions._
import com.aerospike.spark.AerospikeConfig
import org.apache.spark.SparkConf
import com.aerospike.spark.AerospikeConnection

object ServerConfigProbeUtil {
  val SPARK_FEATURE_KEY = "raf-realtime-analysis-framework"
  val LDAP_FEATURE_KEY = "asdb-ldap"
  val EE = "Aerospike Enterprise Edition"

  def isServerEnterprise(host: String, port: Int, client: AerospikeClient): Boolean = {
    // True only when the node's "edition" reply equals EE exactly; any other edition text,
    // including different casing, gives false.
    Info.request(host, port, "edition").equals(EE)
  }
  /**
   * Checks the feature file to validate featureName
   *
   * @param featureName     : Name of the Feature to be validated
   * @return true if features is validated else false
   */
  def isFeatureEnabledInFeatureFile(featureName: String, config: AerospikeConfig): Boolean =
    new FeatureKey(config.properties).featureEnabled(featureName)

  def getFeatureString(aerospikeClient: AerospikeClient): String = {
    val nodes = aerospikeClient.getNodes
    // Throws AssertionError when the client knows no nodes; otherwise only the first node is
    // queried.
    assert(nodes.size >= 1)
    Info.request(nodes(0), "features")
  }

  def main(args: Array[String]) {
    // The server address is the first argument, "host:port".
    val server = args.headOption.getOrElse("172.16.39.137")
    val sconf = new SparkConf()
      .set("aerospike.seedhost", server)
    val client = AerospikeConnection.getClient(AerospikeConfig.newConfig(sconf.getAll.toMap))
    println(getFeatureString(client))

  }

}
