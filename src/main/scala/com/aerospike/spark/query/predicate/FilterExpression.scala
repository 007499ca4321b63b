package com.aerospike.spark.query.predicate

import com.aerospike.client.exp.Expression
import org.apache.spark.sql.sources.Filter

/** Turns Spark filters into the filter expression the server applies to each record. */
trait FilterExpression {
  def makeExp(sparkFilters: Seq[Filter]): Option[Expression]
}
