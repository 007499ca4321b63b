/*
 * Reads one Aerospike partition range for a Spark task by scanning it with a scan policy built
 * from the connector config. When the pushed-down Spark filters yield a filter expression, it is
 * attached to the scan. One listener per instance receives the scan's records and is itself
 * returned as the task's record iterator.
 */
package com.aerospike.spark.query

import com.aerospike.client.policy.{Policy, ScanPolicy}
import com.aerospike.client.query.KeyRecord
import com.aerospike.spark.AerospikeConnection
import com.aerospike.spark.AerospikeConfig
import com.aerospike.spark.policy.ScanPolicyBuilder
import com.aerospike.spark.query.predicate.ExpressionQueryFilter
import com.aerospike.spark.query.predicate.FilterExpression
import com.aerospike.spark.query.listeners.RecordSequenceRecordSet
import com.aerospike.spark.sql.sources.v2.AerospikePartition
import com.aerospike.spark.sql.sources.v2.AerospikePartitionScan
import org.apache.spark.sql.types.StructType

import org.apache.spark.TaskContext
import org.apache.spark.internal.Logging
import org.apache.spark.sql.connector.read.InputPartition
import org.apache.spark.sql.sources.Filter

class AerospikeQueryWithScanPartition(partition: AerospikePartition,
                                      config: AerospikeConfig,
                                      schema: StructType,
                                      requiredColumns: Array[String] = Array(),
                                      filters: Array[Filter] = Array[Filter]())
extends BaseAerospikeQuery(config, schema, requiredColumns, filters)
with FilterExpression
with Logging  {

  /**
   * Built once per query object and tagged with the current task's partition id; query hands this
   * same listener to the scan and then returns it as the iterator.
   */
  private val scanListener = new RecordSequenceRecordSet(TaskContext.getPartitionId(), 8192)

  override def query(split: InputPartition): Iterator[KeyRecord] = {

    // The split must be an AerospikePartitionScan or the cast throws ClassCastException; this
    // local shadows the constructor's partition, which makeExp still uses.
    val partition = split.asInstanceOf[AerospikePartitionScan].partition
    val client = AerospikeConnection.getClient(config)
    
    val sp = makePolicy.asInstanceOf[ScanPolicy]
    // On None the policy keeps whatever filterExp ScanPolicyBuilder gave it.
    makeExp(filters.toSeq) match {
      case Some(value) => sp.filterExp = value
      case None => 
    }

    client.scanPartitions(null, scanListener, sp, partition.partitionFilter,
                          config.namespace, config.readSet, makeBins: _*)

    scanListener
  }

  override def makePolicy(): Policy = {
    ScanPolicyBuilder(config).getScanPolicy()
  }

  /**
   * The argument is not used: the expression is built from the constructor's filters, partition
   * and schema.
   */
  override def makeExp(sparkFilters: Seq[Filter]) = {
    new ExpressionQueryFilter(config, partition, schema).makeExp(filters.toIndexedSeq)
  }
}
