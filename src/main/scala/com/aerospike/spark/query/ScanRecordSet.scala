/*
 * Passes KeyRecords from a producer to a consumer through a bounded blocking queue, ending the
 * stream with the END marker record. put blocks while the queue is full, and the consumer's next
 * blocks until a record arrives. The iterator reads one record ahead, leaving it in the shared
 * itRecord field.
 */
package com.aerospike.spark.query

import java.util.concurrent.ArrayBlockingQueue

import com.aerospike.client.AerospikeException
import com.aerospike.client.query.KeyRecord
import org.apache.spark.internal.Logging

class ScanRecordSet(val capacity: Int = 8192) extends Iterable[KeyRecord] with
  Logging {
  private val queue = new ArrayBlockingQueue[KeyRecord](capacity)
  var itRecord: KeyRecord = _
  @volatile private var valid = true

  /**
   * Returns false once the set is invalid, or after an interrupt, which aborts the set.
   */
  def put(record: KeyRecord):Boolean = if(!valid) false else {
    try {
      queue.put(record)
      true
    }
    catch {
      case ie: InterruptedException =>
        if (valid) abort()
        false
    }
  }

  @throws[AerospikeException]
  def next: Boolean = {
    try {
      itRecord = queue.take
    } catch {
      case ie: InterruptedException =>
        valid = false
        return false
    }
    // Reaching END marks the set invalid, so later puts return false.
    if (itRecord == ScanRecordSet.END) {
      valid = false
      false
    }
    else true
  }

  private def abort(): Unit = {
    valid = false
    queue.clear()
    // Offers END so a blocked take wakes and stops, polling to make room if a racing put refilled
    // the queue.
    while (!queue.offer(ScanRecordSet.END) && queue.poll != null) {}
  }

  def close(): Unit = {
    valid = false
    // Frees a producer waiting on a full queue; its next put then returns false.
    queue.clear()
  }

  override def iterator: Iterator[KeyRecord] = new
      ScanRecordIterator(this)
}

class ScanRecordIterator(val recordSet: ScanRecordSet) extends Iterator[KeyRecord]
  with Logging {
  /**
   * Reads ahead at construction, so hasNext only returns the cached result.
   */
  private var more: Boolean = recordSet.next

  override def hasNext: Boolean = more

  override def next(): KeyRecord = {
    // Must read itRecord before advancing, because recordSet.next overwrites it.
    val kr = recordSet.itRecord
    logDebug(s"scanned next record: ${kr.record.bins}")
    more = recordSet.next
    kr
  }

  def close(): Unit = recordSet.close()
}

object ScanRecordSet {
  // Marker record that signals the end of the scan
  val END = new KeyRecord(null, null)
}
