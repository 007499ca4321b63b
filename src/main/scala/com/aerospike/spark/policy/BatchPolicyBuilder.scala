/*
 * Builds a BatchPolicy from the base policy, so batch reads also send keys and have no total
 * timeout.
 */
package com.aerospike.spark.policy

import com.aerospike.client.policy.BatchPolicy
import com.aerospike.spark.AerospikeConfig

class BatchPolicyBuilder(config: AerospikeConfig) {
  private val batchPolicy = new BatchPolicy(new PolicyBuilder(config).getPolicy())

  def getBatchPolicy: BatchPolicy = batchPolicy
}
