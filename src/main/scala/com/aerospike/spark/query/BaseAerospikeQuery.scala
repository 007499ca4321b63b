package com.aerospike.spark.query

import com.aerospike.client.policy.Policy
import com.aerospike.client.query.KeyRecord
import com.aerospike.spark.AerospikeConfig
import org.apache.spark.internal.Logging
import org.apache.spark.sql.connector.read.InputPartition
import org.apache.spark.sql.sources.Filter
import org.apache.spark.sql.types.StructType

/** A read of one split: the records of its partitions, with the bins the query needs. */
abstract class BaseAerospikeQuery(config: AerospikeConfig,
                                  schema: StructType,
                                  requiredColumns: Array[String],
                                  filters: Array[Filter]) extends Logging {

  def query(split: InputPartition): Iterator[KeyRecord]

  def makePolicy(): Policy

  /** The required columns that are bins: not the key, digest, expiry, generation or ttl. */
  def makeBins(): Array[String] = requiredColumns.filterNot(config.metaColumns.contains)
}
