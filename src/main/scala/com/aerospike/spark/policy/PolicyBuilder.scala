package com.aerospike.spark.policy

import com.aerospike.client.policy.Policy
import com.aerospike.spark.AerospikeConfig

/**
 * The base policy the scan, query, batch and write policies start from. The user key is sent with
 * every command, so that a written key reads back in the key column.
 */
class PolicyBuilder(config: AerospikeConfig) {
  private val policy = new Policy()
  policy.sendKey = true
  // Long scans and queries are bounded by the socket timeout alone.
  policy.totalTimeout = 0

  def getPolicy(): Policy = policy
}
