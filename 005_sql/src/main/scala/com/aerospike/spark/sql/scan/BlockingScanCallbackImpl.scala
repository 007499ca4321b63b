package com.aerospike.spark.sql.scan

import scala.collection.mutable.ArrayBuffer

import com.aerospike.client._
import com.aerospike.client.query._

/**
 * Holds every scanned key and record in memory, in the order they arrive.
 */
class BlockingScanCallbackImpl extends ScanCallback {

    private val buffer: ArrayBuffer[KeyRecord] = ArrayBuffer[KeyRecord]()

    override def scanCallback(key: Key, record: Record){
        buffer.append(new KeyRecord(key, record))
    }

    val getRecords: Seq[KeyRecord] = buffer.toSeq
}
