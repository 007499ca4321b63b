/*
 * Holds an Aerospike key together with a record that may be absent.
 */
package com.aerospike.spark.query

import com.aerospike.spark.utility.AerospikeConversionImplicits._
import com.aerospike.client.{Key, Record}

/**
 * A key can carry None instead of a record.
 */
case class PrimaryKeyWrapper(key: Key, record: Option[Record])
