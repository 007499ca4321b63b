package com.aerospike.spark.policy

import asdbjavaclientshadepolicy.WritePolicy
import com.aerospike.spark.AerospikeConfig

class WritePolicyBuilder(config: AerospikeConfig) {

  private val basePolicy = new PolicyBuilder(config).getPolicy()
  private val writePolicy = new WritePolicy(basePolicy)

  // Override the base policy value.
  writePolicy.generationPolicy = writePolicy.generationPolicy
  // Commit level and durable delete come from config, replacing whatever the base policy carried.
  writePolicy.commitLevel = config.getCommitLevel()
  writePolicy.durableDelete = config.durableDelete()

  def getWritePolicy = writePolicy
}

object WritePolicyBuilder{
  def apply(config: AerospikeConfig) = new WritePolicyBuilder(config)
}
