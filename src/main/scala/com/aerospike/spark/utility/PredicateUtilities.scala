package com.aerospike.spark.utility

import com.aerospike.client.exp.{Exp, Expression}
import com.aerospike.spark.AerospikeConfig
import org.apache.spark.sql.sources.Filter

object PredicateUtilities {

  /**
   * The filters that can become a filter expression, null checks last: a filter on the key,
   * digest, expiry, generation or ttl column names no bin, so it is left to Spark.
   */
  def reorderFilters(filters: Seq[Filter], config: AerospikeConfig): Seq[Filter] = {
    val metaColumns = config.metaColumns
    SparkFilterUtility.pushNullFilterToLast(
      filters.filterNot(f => SparkFilterUtility.binName(f).flatten.exists(metaColumns.contains)))
  }

  /**
   * The user's own expression, built with AerospikePushdownExpressions and given base64-encoded
   * in aerospike.pushdown.expressions.
   */
  def constructUserProvidedPushdown(config: AerospikeConfig): Option[Exp] =
    Option(config.getIfNotEmpty(AerospikeConfig.PushDownExpressions, null))
      .map(base64 => new ExpBytes(Expression.fromBase64(base64.toString.trim)))

  private def escape(value: String): String = value.replaceAll("""([\\^$.|?*+()\[\]{}])""", """\\$1""")

  def getStartsWith(value: String): String = "^" + escape(value)

  def getEndsWith(value: String): String = escape(value) + "$"

  def getContains(value: String): String = escape(value)
}
