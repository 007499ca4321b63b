/*
 * Spark data source reader that accepts pushed-down filters, keeps them in pushedFilters and hands
 * the same array back.
 */
package com.aerospike.spark.sql

import java.util.List

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.sources.Filter
import org.apache.spark.sql.sources.v2.reader.DataSourceReader
import org.apache.spark.sql.sources.v2.reader.InputPartition
import org.apache.spark.sql.sources.v2.reader.SupportsPushDownFilters
import org.apache.spark.sql.types.StructType

class AerospikeDataSourceReader() extends DataSourceReader with SupportsPushDownFilters
{
  /**
   * Empty until pushFilters runs.
   */
  var pushedFilters : Array[Filter] = Array[Filter]()

  /**
   * Returning every filter tells Spark the source handles none, so Spark still applies all of them
   * after the scan; each call replaces the stored array.
   */
  def pushFilters(filters: Array[Filter]): Array[Filter] = {
    println(filters.toList)
    pushedFilters = filters
    pushedFilters
  }

  def planInputPartitions(): List[InputPartition[InternalRow]] = {
    null
  }

  def readSchema(): StructType = {
    null
  }
}
