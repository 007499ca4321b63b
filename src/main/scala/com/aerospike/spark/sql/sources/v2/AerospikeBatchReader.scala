package com.aerospike.spark.sql.sources.v2

import com.aerospike.client.{Key, Value}
import com.aerospike.spark.AerospikeConfig
import com.aerospike.spark.query.{AerospikeQueryWithPrimaryKey, AerospikeQueryWithScanPartition, QueryWithAerospikeQueryPartition}
import com.aerospike.spark.utility.AerospikePartitionUtilities
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.connector.read._
import org.apache.spark.sql.sources.{EqualTo, Filter, In}
import org.apache.spark.sql.types.StructType

/** A split of the read: one range of the server's partitions (and bucket). */
case class AerospikePartitionScan(partition: AerospikePartition) extends InputPartition

/**
 * The read of a set: a key look-up when a filter names values of the key column, a secondary
 * index query when aerospike.sindex.enable is set, else a scan; each split by partition range.
 */
class AerospikeBatchReader(config: AerospikeConfig, filters: Array[Filter], schema: StructType)
  extends Scan with Batch with Logging {

  override def readSchema(): StructType = schema

  override def toBatch: Batch = this

  override def planInputPartitions(): Array[InputPartition] =
    AerospikePartitionUtilities.getPartitions(config).map(AerospikePartitionScan(_))

  override def createReaderFactory(): PartitionReaderFactory =
    new AerospikeReaderFactory(config, filters, schema, keyValues)

  /** The key column values the filters ask for, if any: from EqualTo or In on that column. */
  private def keyValues: Option[Seq[Any]] = filters.collectFirst {
    case EqualTo(column, value) if column == config.keyColumn => Seq(value)
    case In(column, values) if column == config.keyColumn => values.toSeq
  }.map(_.filter(_ != null))
}

class AerospikeReaderFactory(config: AerospikeConfig, filters: Array[Filter], schema: StructType,
                             keyValues: Option[Seq[Any]]) extends PartitionReaderFactory {

  override def createReader(split: InputPartition): PartitionReader[InternalRow] = {
    val partition = split.asInstanceOf[AerospikePartitionScan].partition
    val columns = schema.fieldNames
    val query = keyValues match {
      case Some(values) =>
        val keys = values.map(v => new Key(config.namespace, config.readSet, Value.get(v))).toSet
        AerospikeQueryWithPrimaryKey(keys, config, schema, columns, filters)
      case None if config.secondaryIndexEnabled =>
        new QueryWithAerospikeQueryPartition(partition, config, schema, columns, filters)
      case None => new AerospikeQueryWithScanPartition(partition, config, schema, columns, filters)
    }
    new RowIterator(query.query(split), schema, config, columns)
  }
}
