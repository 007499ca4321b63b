package com.aerospike.spark.feature

/**
 * Stand-in for the check of a signed feature key (aerospike.featurekey): the signature can't be
 * verified here, so this stand-in accepts no key and enables no feature.
 */
class FeatureKey(properties: Map[String, Any]) {
  def featureEnabled(featureName: String): Boolean = false
}
