package com.aerospike.spark.sql.query

import com.aerospike.client.AerospikeException
import com.aerospike.client.query.KeyRecord
import org.apache.spark.internal.Logging

import java.util.concurrent.ArrayBlockingQueue

object ScanRecordSet {
  val END = new KeyRecord(null, null)
}

/**
 * Modified version of the Aerospike client's RecordSet.
 * Instead of BlockingQueue, ArrayBlockingQueue is used in separated producer/consumer threads.
 * Handler puts records to ArrayBlockingQueue during scanning, iteration is done in separate threads which consumes records from queue.
 * This approach can be consider if processing time on each record is long enough.
 */
class ScanRecordSet(val capacity: Int = 8192) extends Iterable[KeyRecord] with Logging {
  /**
   * put blocks while the queue holds capacity records, so producers wait for the consumer.
   */
  val queue = new ArrayBlockingQueue[KeyRecord](capacity)
  var itRecord: KeyRecord = null

  @volatile // needs for thread visibility
  private var valid: Boolean = true

  // used from ScanHandler in different threads to put records to queue (producer)
  def put(record: KeyRecord): Boolean = {
    // After close or abort, records are dropped and the producer gets false.
    if (!valid) return false
    try {
      queue.put(record)
      true
    } catch {
      case ie: InterruptedException =>
        if (valid) abort()
        false
    }
  }

  // iterated in different threads to get records from queue (consumer)
  @throws[AerospikeException]
  def next: Boolean = {
    if (!valid) return false
    itRecord = try queue.take
    catch {
      case ie: InterruptedException =>
        valid = false
        return false // should be true?
    }
    // END is the sentinel that ends the stream; once taken, valid is cleared so later calls return
    // false instead of blocking on an empty queue.
    if (itRecord == ScanRecordSet.END) {
      valid = false
      return false
    }
    true
  }

  protected def abort(): Unit = {
    valid = false
    queue.clear()
    var breakloop = false
    while (!queue.offer(ScanRecordSet.END) && !breakloop) {
      if (queue.poll == null) breakloop = true
    }
  }

  def close(): Unit = {
    valid = false
    // Frees a producer waiting on a full queue; its next put then returns false.
    queue.clear()
  }

  override def iterator: Iterator[KeyRecord] = {
    new ScanRecordIterator(this)
  }

}

private class ScanRecordIterator(val recordSet: ScanRecordSet) extends Iterator[KeyRecord] with Logging {
  /**
   * The first record is taken here, so constructing the iterator blocks until a record or END
   * arrives.
   */
  private var more: Boolean = recordSet.next

  override def hasNext: Boolean = more

  override def next(): KeyRecord = {
    // Captured before advancing, because recordSet.next overwrites itRecord.
    val kr = recordSet.itRecord
    logInfo(s"ScanRecordIterator next record: ${kr.record.bins}")
    more = recordSet.next
    kr
  }

  def close(): Unit = recordSet.close()

}
