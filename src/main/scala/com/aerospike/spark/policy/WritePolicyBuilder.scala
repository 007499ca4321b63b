/*
 * Derives a write policy from the config's base policy, then takes its generation policy, commit
 * level and durable-delete setting from the same config.
 */
package com.aerospike.spark.policy

import com.aerospike.client.policy.{GenerationPolicy, WritePolicy}
import com.aerospike.spark.AerospikeConfig

class WritePolicyBuilder(config: AerospikeConfig) {

  private val basePolicy = new PolicyBuilder(config).getPolicy()
  /**
   * The overrides below run after this copy; a null generationPolicy entry leaves the WritePolicy
   * default in place.
   */
  private val writePolicy = new WritePolicy(basePolicy)

  // Override the base policy value.
  Option(config.get(AerospikeConfig.generationPolicy)).foreach(policy =>
    writePolicy.generationPolicy = policy.asInstanceOf[GenerationPolicy])
  writePolicy.commitLevel = config.getCommitLevel()
  writePolicy.durableDelete = config.durableDelete()

  def getWritePolicy = writePolicy
}

object WritePolicyBuilder{
  def apply(config: AerospikeConfig) = new WritePolicyBuilder(config)
}
