/*
 * Buffers the records that an asynchronous scan or query delivers to this listener into a
 * ScanRecordSet, which a reader gets through getRecord. Each record is wrapped as a KeyRecord.
 * Both success and failure put the END marker, so the consumer can tell the stream has stopped.
 * Failure also closes the set and rethrows.
 */
package com.aerospike.spark.sql.scan

import com.aerospike.client.AerospikeException
import com.aerospike.client.listener.RecordSequenceListener
import com.aerospike.client.query.KeyRecord
import org.apache.spark.TaskContext
import org.apache.spark.internal.Logging

/**
  * RecordSequenceListener to be used for scans/queries.
  */
class ScanRecordSequenceListener(defaultCapacity: Int = 8192) extends RecordSequenceListener with Logging {

  /**
   * One buffer per listener, sized by defaultCapacity (8192 unless given), shared by the callbacks
   * and by getRecord.
   */
  private val scannedRecords = this.synchronized(new ScanRecordSet(defaultCapacity))

  //----------------------------------------------------------
  // RecordSequenceListener Implementation
  //----------------------------------------------------------

  override def onRecord(key: com.aerospike.client.Key, record: com.aerospike.client.Record): Unit = {
    scannedRecords.put(new KeyRecord(key, record))
  }

  override def onSuccess(): Unit = { // signal end
    scannedRecords.put(ScanRecordSet.END)
  }

  override def onFailure(exception: AerospikeException): Unit = {
    logError(s"PartitionId: ${TaskContext.getPartitionId} " +
      s"failure in ScanRecordSequenceListener $exception}")
    // signal end
    scannedRecords.put(ScanRecordSet.END)
    // END goes in before closing, so the buffer is marked finished before the exception leaves
    // this callback.
    scannedRecords.close()
    throw exception
  }

  def getRecord: ScanRecordSet = scannedRecords
}
