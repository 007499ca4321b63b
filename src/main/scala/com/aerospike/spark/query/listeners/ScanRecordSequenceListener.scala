package com.aerospike.spark.query.listeners

import org.apache.spark.TaskContext

import org.apache.spark.internal.Logging
import com.aerospike.spark.query.ScanRecordSet
import com.aerospike.client.listener.RecordSequenceListener
import com.aerospike.client.query.KeyRecord
import com.aerospike.client.{AerospikeException, Key, Record}

/**
 * Collects the records read by a scan into a ScanRecordSet, from which the
 * partition iterator takes them.
 */
class ScanRecordSequenceListener(defaultCapacity: Int = 8192)
    extends RecordSequenceListener
    with Logging {

  private val scannedRecords = this.synchronized {
    new ScanRecordSet(defaultCapacity)
  }
  
  override def onRecord(key: Key, record: Record): Unit = {
    // A closed record set takes no more records, so the scan is ended.
    if (!scannedRecords.put(new KeyRecord(key, record))) throw new AerospikeException.QueryTerminated()
  }

  override def onSuccess(): Unit = {
    // END tells the reader that no more records follow.
    scannedRecords.put(ScanRecordSet.END)
  }

  override def onFailure(exception: AerospikeException): Unit = {
    logError(s"spark partition-id: ${TaskContext.getPartitionId()}, "+
        s"failure in ${this.getClass.getName}, exception: $exception}")
    // return END so don't block.
    scannedRecords.put(ScanRecordSet.END)
    // close the queue
    scannedRecords.close()
    // The exception is rethrown only after END is queued and the set closed, so a reader waiting
    // on the set is released even when the scan fails.
    throw exception
  }

  def getRecord: ScanRecordSet = {
    scannedRecords
  }

}
