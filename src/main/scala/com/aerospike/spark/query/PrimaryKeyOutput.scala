package com.aerospike.spark.query

import com.aerospike.spark.utility.AerospikeConversionImplicits._
import com.aerospike.client.query.KeyRecord

/*
 * Iterates over the wrapped keys and records, yielding each pair as a KeyRecord
 */

class PrimaryKeyOutput(records: Seq[PrimaryKeyWrapper]) extends Iterator[KeyRecord] {
  /**
   * Created once, so this output can be traversed only a single time.
   */
  val iter = records.iterator

  override def hasNext: Boolean = {
    iter.hasNext
  }

  override def next(): KeyRecord = {
    val next = iter.next()
    new KeyRecord(next.key, next.record)
  }
}
