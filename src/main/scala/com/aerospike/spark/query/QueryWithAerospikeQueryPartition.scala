/*
 * Runs one Spark partition of an Aerospike read as a partition query. The constructor fills in a
 * Statement with the namespace, set, selected bins, record and rate limits, and an optional
 * secondary-index filter. It also creates the listener that receives results and builds the query
 * policy. query then adds any filter expression made from the Spark filters to that policy and
 * starts the query. It returns the listener as the record iterator.
 */
package com.aerospike.spark.query

import com.aerospike.spark.query.sindex.SIndexFilterProvider
import com.aerospike.spark.AerospikeConfig
import com.aerospike.spark.AerospikeConfig.{PushDownFilter, SecondaryIndex}
import org.apache.spark.sql.sources.Filter
import com.aerospike.spark.sql.sources.v2.{AerospikePartition, AerospikePartitionScan}
import com.aerospike.spark.query.sindex.{CustomSIndexFilterProvider, UserProvidedSIndexFilterProvider}
import com.aerospike.client.exp.Expression
import com.aerospike.client.policy.{Policy, QueryPolicy}
import com.aerospike.client.query.{KeyRecord, Statement}

import com.aerospike.spark.AerospikeConnection
import com.aerospike.spark.policy.QueryPolicyBuilder
import com.aerospike.spark.query.predicate.{ExpressionQueryFilter, FilterExpression}
import com.aerospike.spark.query.listeners.RecordSequenceRecordSet
import org.apache.spark.TaskContext
import org.apache.spark.internal.Logging
import org.apache.spark.sql.connector.read.InputPartition
import org.apache.spark.sql.types.StructType

class QueryWithAerospikeQueryPartition(
  partition: AerospikePartition,
  config: AerospikeConfig,
  schema: StructType,
  requiredColumns: Array[String] = Array[String](),
  filters: Array[Filter] = Array[Filter]()
) extends BaseAerospikeQuery(config, schema, requiredColumns, filters) with FilterExpression with SIndexFilterProvider with Logging {

  val statement = new Statement()
  statement.setMaxRecords(config.getMaxRecord())
  statement.setNamespace(config.namespace)
  statement.setSetName(config.readSet)
  statement.setBinNames(makeBins(): _*)
  statement.setRecordsPerSecond(config.getRecordsPerSecond())
  // Called last so the index filter is added to a statement whose namespace, set and bins are
  // already set.
  setFilter(statement)

  val listener = new RecordSequenceRecordSet(TaskContext.getPartitionId(), 8192)
  private val queryPolicy = makePolicy()

  override def query(split: InputPartition): Iterator[KeyRecord] = {
    // This local value shadows the constructor's partition: its partitionFilter picks which
    // partitions are queried.
    val partition = split.asInstanceOf[AerospikePartitionScan].partition
    val client = AerospikeConnection.getClient(config)
    // This is the same cached policy object, so setting filterExp changes it for later calls too.
    val qp = queryPolicy.asInstanceOf[QueryPolicy]
    makeExp(filters.toIndexedSeq) match {
      case Some(exp) => qp.filterExp = exp
      case _ =>
    }
    client.queryPartitions(null, listener, qp, statement, partition.partitionFilter)
    listener
  }

  override def makePolicy(): Policy = QueryPolicyBuilder(config).getQueryPolicy

  override def makeExp(sparkFilters: Seq[Filter]): Option[Expression] = new ExpressionQueryFilter(config, partition, schema).makeExp(filters.toIndexedSeq)

  override def setFilter(statement: Statement): Unit = {
    // The custom provider is used only when no PushDownFilter or SecondaryIndex option is given.
    // If either option is given, the user-provided provider reads it instead.
    if (config.secondaryIndexEnabled && config.getIfNotEmpty(PushDownFilter,"").toString.isEmpty && config.getIfNotEmpty(SecondaryIndex,"").toString.isEmpty) {
      new CustomSIndexFilterProvider(filters.toIndexedSeq, schema, config, AerospikeConnection.getClient(config)).setFilter(statement)
    }
    else if (config.secondaryIndexEnabled) {
      new UserProvidedSIndexFilterProvider(filters.toIndexedSeq, schema, config).setFilter(statement)
    } else {
      logInfo("Secondary index not enabled")
    }
  }

}
