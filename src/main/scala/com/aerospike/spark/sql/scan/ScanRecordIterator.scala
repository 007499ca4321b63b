/*
 * Wraps a ScanRecordSet as a Scala Iterator with one-record lookahead: construction advances the
 * set once, and each next() returns the current record, then advances.
 */
package com.aerospike.spark.sql.scan

import com.aerospike.client.query._
import org.apache.spark.internal.Logging

class ScanRecordIterator(val recordSet: ScanRecordSet) extends Iterator[KeyRecord] with Logging {

    // true while recordSet.itRecord holds a record not yet returned
    private var more: Boolean = recordSet.next

    override def hasNext: Boolean = more

    override def next(): KeyRecord = {
        val kr: KeyRecord = recordSet.itRecord
        logInfo("ScanRecordIterator next record: "+ kr.record.bins)
        more = recordSet.next
        kr
    }

    /**
     * Iteration never closes the set itself, so callers must call this.
     */
    def close(): Unit = recordSet.close()

}
