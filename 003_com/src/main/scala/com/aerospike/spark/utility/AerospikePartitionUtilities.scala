package com.aerospike.spark.utility

import com.aerospike.client.query.PartitionFilter
import org.apache.spark.Partition

/**
 * Spark split whose index fills Partition.index; bucket fields default to -1.
 */
case class AerospikePartition(
  val index: Int,
  val partitionFilter: PartitionFilter,
  val fromAerospikePartitionIndex: Int,
  val toAerospikePartitionIndex: Int,
  val bucketSize: Int = -1,
  val bucketId: Int = -1
) extends Partition with Serializable
