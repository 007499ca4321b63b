package com.aerospike.spark.query.sindex

import com.aerospike.client.query.Statement

/** Sets the secondary-index filter and index name of a query statement, when one applies. */
trait SIndexFilterProvider {
  def setFilter(statement: Statement): Unit
}
