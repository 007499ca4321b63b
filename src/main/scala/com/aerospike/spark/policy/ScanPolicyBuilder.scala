/*
 * Builds the scan policy from the base policy, capping the record count and the read rate.
 */
package com.aerospike.spark.policy

import com.aerospike.client.policy.ScanPolicy
import com.aerospike.spark.AerospikeConfig

class ScanPolicyBuilder(config: AerospikeConfig) {
  private val scanPolicy = new ScanPolicy(new PolicyBuilder(config).getPolicy())
  // Both default to 0, which the client treats as no limit.
  scanPolicy.maxRecords = config.getMaxRecord()
  scanPolicy.recordsPerSecond = config.getRecordsPerSecond()

  def getScanPolicy(): ScanPolicy = scanPolicy
}

object ScanPolicyBuilder {
  def apply(config: AerospikeConfig) = new ScanPolicyBuilder(config)
}
