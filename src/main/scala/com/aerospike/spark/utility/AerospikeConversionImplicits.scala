package com.aerospike.spark.utility

import com.aerospike.client.Record

object AerospikeConversionImplicits {
  /** A record that may be missing, as the client's Record or null. */
  implicit def optionalRecordToRecord(record: Option[Record]): Record = record.orNull
}
