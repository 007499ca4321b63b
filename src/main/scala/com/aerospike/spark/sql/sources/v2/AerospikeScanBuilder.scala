/*
 * Gathers Spark's column pruning and filter pushdown, then builds an AerospikeBatchReader from the
 * pruned schema and the recorded filters. pruneColumns replaces AerospikeSchema, and pushFilters
 * replaces AllFilters, which pushedFilters returns.
 */
package com.aerospike.spark.sql.sources.v2

import com.aerospike.spark.AerospikeConfig
import org.apache.spark.internal.Logging
import org.apache.spark.sql.connector.read._
import org.apache.spark.sql.sources._
import org.apache.spark.sql.types.StructType

// Use V2 APIs
class AerospikeScanBuilder(inputSchema: StructType, config: AerospikeConfig)
  extends org.apache.spark.sql.connector.read.ScanBuilder
  with SupportsPushDownRequiredColumns
  with SupportsPushDownFilters
  with Logging {

  var SchemaCache: StructType = inputSchema

  var AerospikeSchema: StructType = inputSchema

  var AllFilters: Seq[Filter] = Seq[Filter]()

  /**
   * Reads pushedFilters() and AerospikeSchema at call time, so only pruning and pushing done
   * before build reach the reader.
   */
  override def build(): Scan = new AerospikeBatchReader(config, pushedFilters, AerospikeSchema)

  override def pruneColumns(requiredSchema: StructType): Unit = {
    // Just set it to the requiredSchema
    AerospikeSchema = requiredSchema
  }

  override def pushFilters(filters: Array[Filter]): Array[Filter] = {
    AllFilters = filters.toSeq
    // Returning every filter tells Spark to evaluate each one again after the scan, even though
    // all of them are also reported as pushed.
    filters
  }

  override def pushedFilters(): Array[Filter] = {
    AllFilters.toArray
  }

  def isPushableFilter(filter: Filter): Boolean = {
    // every filter is treated as pushable
    true
  }

  def getBinNames(schema: StructType): Array[String] = {
    schema.fields.map(f => f.name)
  }

}
