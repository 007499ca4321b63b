package com.aerospike.spark.utility

import com.aerospike.client.query.PartitionFilter
import com.aerospike.spark.AerospikeConfig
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

object AerospikePartitionUtilities {
  type ScanPartition = com.aerospike.spark.sql.sources.v2.AerospikePartition
  private val PartitionCount = com.aerospike.client.cluster.Node.PARTITIONS

  /**
   * The server's 4096 partitions in 2^aerospike.partition.factor ranges (factor 0 to 12, 8 by
   * default). With aerospike.bucket.size n > 1, each range is read by n Spark partitions, bucket i
   * taking the records whose digest modulo n is i.
   */
  def getPartitions(config: AerospikeConfig): Array[ScanPartition] = {
    val factor = math.min(12, math.max(0,
      config.getIfNotEmpty(AerospikeConfig.PartitionFactor, 8).toString.toInt))
    val buckets = config.getIfNotEmpty(AerospikeConfig.BucketSize, -1).toString.toInt
    val rangeSize = PartitionCount >> factor
    val ranges = (0 until PartitionCount by rangeSize).map(from => (from, from + rangeSize))
    val splits = if (buckets > 1) {
      for ((from, to) <- ranges; bucket <- 0 until buckets) yield (from, to, buckets, bucket)
    } else ranges.map { case (from, to) => (from, to, -1, -1) }
    splits.zipWithIndex.map { case ((from, to, bucketSize, bucketId), index) =>
      new ScanPartition(index, PartitionFilter.range(from, to - from), from, to, bucketSize, bucketId)
    }.toArray
  }

  def digestModulo(digest: Array[Byte], mod: Int): Int =
    ((com.aerospike.client.command.Buffer.littleBytesToInt(digest, 16) & 0xFFFFFFFFL) % mod).toInt

  /** Whether the key's record is read by this partition: its partition id and bucket. */
  def keyFallsInPartition(key: com.aerospike.client.Key, partition: ScanPartition): Boolean = {
    val id = com.aerospike.client.cluster.Partition.getPartitionId(key.digest)
    id >= partition.fromAerospikePartitionIndex && id < partition.toAerospikePartitionIndex &&
      (partition.bucketSize <= 1 || digestModulo(key.digest, partition.bucketSize) == partition.bucketId)
  }
}
