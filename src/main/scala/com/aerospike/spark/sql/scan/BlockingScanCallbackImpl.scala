/*
 * Gathers each key and record delivered by a scan callback into one shared buffer, with appends
 * made under the instance lock.
 */
package com.aerospike.spark.sql.scan

import scala.collection.mutable.ArrayBuffer

import com.aerospike.client._
import com.aerospike.client.query._

class BlockingScanCallbackImpl extends ScanCallback {

    /**
     * Changed only inside the synchronized callback.
     */
    private val buffer: ArrayBuffer[KeyRecord] = ArrayBuffer[KeyRecord]()

    // Nodes are scanned concurrently, so appends are serialized.
    override def scanCallback(key: Key, record: Record): Unit = synchronized {
        buffer.append(new KeyRecord(key, record))
    }

    val getRecords: Seq[KeyRecord] = buffer.toSeq
}
