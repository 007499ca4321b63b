package com.aerospike.spark.sql.scan

import java.util.concurrent.ArrayBlockingQueue

import org.apache.spark.internal.Logging

import com.aerospike.client.AerospikeException
import com.aerospike.client.query.KeyRecord

// Create a companion object
object ScanRecordSet {
  /**
   * Sentinel record that next treats as end of data.
   */
  val END: KeyRecord = new KeyRecord(null, null);
}

class ScanRecordSet(val capacity: Int = 8192) extends Iterable[KeyRecord] with Logging {
  import ScanRecordSet._

  /**
   * put blocks while capacity records are waiting.
   */
  val queue:  ArrayBlockingQueue[KeyRecord] = new ArrayBlockingQueue(this.capacity)
  var itRecord: KeyRecord = _

  @volatile
  private var valid = true

  /**
   * Add record to queue.
   */
  def put(record: KeyRecord): Boolean = {
    if (!this.valid) return false

    try {
      this.queue.put(record)
      true
    }
    catch {
      case ie: InterruptedException =>
        // An interrupted producer pushes END only while still valid, so a consumer blocked in take
        // wakes up.
        if (this.valid) {
          abort()
        }
        false
    }
  }


  /**
   * Move to next record in queue.
   */
  @throws(classOf[AerospikeException])
  def next: Boolean = {
    try {
      this.itRecord = this.queue.take
    }
    catch {
      case ie: InterruptedException =>
        this.valid = false
        return false
    }

    // Reaching the END marker marks the set invalid, so any later put returns false instead of
    // blocking on a queue nobody drains.
    if (this.itRecord == END) {
      this.valid = false
      return false
    }

    true
  }

  /**
   * Signal to consumers that producer has aborted.
   */
  def abort(): Unit = {
    this.valid = false
    this.queue.clear()

    // Make room until the end marker fits into the queue.
    while (!this.queue.offer(END)) {
      this.queue.poll()
    }
  }

  /**
   * Close record set.  Signal to producer that consumer has aborted.
   */
  def close(): Unit = {
    this.valid = false;
    // Frees a producer waiting on a full queue; its next put then returns false.
    this.queue.clear()
  }

  override def iterator: Iterator[KeyRecord] = new ScanRecordIterator(this)
}
