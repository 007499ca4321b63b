package com.aerospike.spark.sql.sources.v2

import com.aerospike.client.query.PartitionFilter

/**
 * Being a case class, equality compares every field; bucketSize and bucketId stay -1 unless a
 * caller passes them.
 */
case class AerospikePartition (
                                index: Int,
                                partitionFilter: PartitionFilter,
                                fromAerospikePartitionIndex: Int, // From and To Query partitions or Aerospike Reserved Partitions
                                toAerospikePartitionIndex   :Int,
                                bucketSize: Int = -1,              // For defining if this is a ranged bucket
                                bucketId  : Int = -1)
