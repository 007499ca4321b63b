/*
 * Asks Aerospike server nodes for information over the info protocol and uses the answers to
 * decide what the connector may do. Version strings come from the first node and are compared part
 * by part against the version constants. Feature keys are checked on one node picked at random.
 * Config values, secondary index lists and index statistics are parsed from semicolon-separated
 * key=value replies. Nothing is stored between calls, so every method makes its own network
 * request.
 */
package com.aerospike.spark.utility

import com.aerospike.client.Info
import com.aerospike.client.AerospikeClient
import org.apache.spark.internal.Logging

import scala.math.max
import scala.util.{Failure, Random, Success, Try}

object ServerUtil extends Logging {

  private val SparkFeatureKeys = Set("raf-realtime-analysis-framework", "spark-connector")
  private val EE = "Aerospike Enterprise Edition"
  val BooleanSupportVersion          = "5.6.0.0"
  val SecondaryIndexSupportVersion   = "6.0.0.0"
  val BatchWriteSupportVersion       = "6.0.0.0"
  val PrimaryIndexQuerySupportVersion = "6.0.0.0"
  val UserAgentSupportVersion        = "8.0.0.0"

  def isFeatureSupported(client: AerospikeClient, supportedSinceVersion: String): Boolean = {
    require(
      supportedSinceVersion != null && supportedSinceVersion.trim.nonEmpty,
      s"supportedSinceVersion = $supportedSinceVersion, must be non empty"
    )
    compareVersions(getServerVersion(client), supportedSinceVersion.trim) >= 0
  }

  /**
   * A sealed trait, so every exception this object throws about feature keys is one of the case
   * classes declared just below it.
   */
  sealed private trait FeatureKeyException extends Throwable

  private case class UnsupportedCommunityEdition(errMessage: String)
    extends FeatureKeyException

  private case class SparkFeatureNotSupported(errMessage: String)
    extends FeatureKeyException

  /** If the feature key of a random server node is missing or
    * none of the spark feature keys or RAF keys is enabled, throw exception
    */
  def validateFeatureKeyWithServer(client: AerospikeClient): Unit = {
    // Only one node, picked at random, is checked, so other nodes in the cluster are not looked
    // at.
    val allNodes = client.getNodes.toSeq
    require(allNodes.size > 0, s"Found 0 node server")
    val random = new Random()
    val randomNode = allNodes(random.nextInt(allNodes.size))

    val features: String = Info.request(null, randomNode, "feature-key")
    logDebug(s"Feature key extracted: $features")

    // A reply that trims to the literal text "null" is treated as a server with no licence.
    if (features.trim() == "null") {
      throw SparkFeatureNotSupported(s"unlicensed server, feature key:$features")
    }

    // Each ";"-separated entry needs an "=", or item(1) throws an index error.
    val featureKeyInfo: Map[String, String] = features
      .split(";")
      .map(_.split("="))
      .map(item => item(0).trim -> item(1).trim)
      .toMap

    val sparkKeys: Set[String] = featureKeyInfo.keySet.intersect(SparkFeatureKeys)
    logDebug(s"Features extracted: $featureKeyInfo, spark keys extracted: $sparkKeys")

    val leastOneSparkKeyEnabled =
      // One enabled key is enough: spark-connector=false together with
      // raf-realtime-analysis-framework=true gives true. A value other than true or false makes
      // toBoolean throw.
      sparkKeys.map(featureKeyInfo(_).toBoolean).reduceLeft(_ || _)

    if (leastOneSparkKeyEnabled) { //at least one spark feature key should evaluate to true
      logInfo("Feature verification was successful on server side")
    } else {
      throw SparkFeatureNotSupported("unlicensed server")
    }

  }

  private def getFeatureString(aerospikeClient: AerospikeClient): String = {
    val nodes = aerospikeClient.getNodes
    require(nodes.nonEmpty)
    Info.request(nodes(0), "features")
  }

  def getConfig(aerospikeClient: AerospikeClient, key: String): Option[String] = {
    val nodes = aerospikeClient.getNodes
    require(nodes.nonEmpty)
    // Reads from the first node only and gives None when the key is missing from that node's
    // config.
    Info.request(nodes(0), "get-config").split(";").map( _.split("=")).map( i => i(0) -> i(1)).toMap.get(key)
  }

  // this is expensive call over network
  private def getServerVersion(client: AerospikeClient): String = {
    // Takes the fifth whitespace-separated token of the first node's reply as the version string.
    Info.request(null, client.getNodes()(0), "version").split("\\s")(4)
  }

  /**
   * compare format major.minor.patch...
   */
  private def compareVersions(version1: String, version2: String): Int = {
    var comparisonResult = 0
    // major.minor.patch...
    val version1Splits: Array[String] = version1.split("\\.")
    val version2Splits: Array[String] = version2.split("\\.")
    val maxLengthOfVersionSplits = max(version1Splits.length, version2Splits.length)
    var stop = false

    var i = 0
    while (i < maxLengthOfVersionSplits && !stop) {
      val v1: Int =
        if (i < version1Splits.length) {
          Try {
            version1Splits(i).toInt
          } match {
            case Failure(_) =>
              logDebug(s"found non numerical token: ${version1Splits(i)} in version: $version1")
              0
            case Success(value) => value
          }
        } else 0

      val v2: Int =
        if (i < version2Splits.length) {
          Try {
            version2Splits(i).toInt
          } match {
            case Failure(_) =>
              logDebug(s"found non numerical token: ${version2Splits(i)} in version: $version2")
              0
            case Success(value) => value
          }
        } else 0

      val compare: Int = v1.compare(v2) //returns either -1, 0, 1
      if (compare != 0) {
        // the moment we find the mismatch in version, we stop
        comparisonResult = compare
        stop = true
      }
      i += 1
    }
    comparisonResult
  }

  def batchWriteSupported(client: AerospikeClient): Boolean = {
    compareVersions(getServerVersion(client), BatchWriteSupportVersion) >= 0
  }

  /**
   * With no namespace given, "test" is used. Names are trimmed, and a blank name fails the
   * require.
   */
  def sindexList(client: AerospikeClient, nameSpace: String = "test"): Seq[String] = {
    val nodes = client.getNodes
    require(nodes.nonEmpty, "found server nodes empty")

    val cleanedNamespace = nameSpace.trim
    require(cleanedNamespace.nonEmpty, "cleaned namespace is empty")

    val queryString = s"sindex/$cleanedNamespace"
    // The reply's ";"-separated entries are sorted as strings, so the result does not depend on
    // the order the server sends them in.
    val sIndices: Array[String] = Info.request(nodes(0), queryString).split(";").sorted
    logDebug(s"all indices sorted: ${sIndices.mkString(";")}")
    sIndices.toIndexedSeq
  }

  def getSindexBinValueRatioStats(client: AerospikeClient,
                                  namespace: String,
                                  indexName: String): Int = {
    val BinValuesRatio = "entries_per_bval"
    // The statistic comes from a random node. When entries_per_bval is missing the result is 1. A
    // value that is not a whole number makes toInt throw.
    val ratio = Info
      .request(
        client.infoPolicyDefault,
        client.getCluster.getRandomNode,
        s"sindex-stat:ns=$namespace;indexname=$indexName"
      )
      .split(";")
      .map {
        entries =>
          val keyValuePairs = entries.split("=")
          keyValuePairs(0) -> keyValuePairs(1)
      }
      .toMap
      .getOrElse(BinValuesRatio, 1)
      .toString
      .toInt
    logInfo(s"index=$indexName, ratio=$ratio")
    ratio
  }

}
