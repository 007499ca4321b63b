/*
 * Derives a query policy from the base policy that PolicyBuilder builds from the config, then
 * limits how many nodes it queries at once.
 */
package com.aerospike.spark.policy

import com.aerospike.client.policy.QueryPolicy
import com.aerospike.spark.AerospikeConfig

class QueryPolicyBuilder(private val config: AerospikeConfig) {
  require(Option(config).isDefined)

  val basePolicy = new PolicyBuilder(config).getPolicy()
  private val queryPolicy = new QueryPolicy(basePolicy)

  // Value 1 queries cluster nodes one at a time.
  queryPolicy.maxConcurrentNodes = 1

  def getQueryPolicy = queryPolicy
}

object QueryPolicyBuilder{
  def apply(config: AerospikeConfig) = new QueryPolicyBuilder(config)
}
