/*
 * Turns Aerospike's asynchronous record callbacks into a ScanRecordSet that callers read through
 * getRecord. Each record is wrapped with its key as a KeyRecord and put into the set, and both
 * success and failure put the END marker after the last record.
 */
package com.aerospike.spark.query.listeners

import com.aerospike.client.{AerospikeException, Key, Record}
import com.aerospike.client.listener.RecordSequenceListener
import com.aerospike.client.query.KeyRecord
import com.aerospike.spark.AerospikeConfig
import com.aerospike.spark.query.ScanRecordSet
import org.apache.spark.TaskContext
import org.apache.spark.internal.Logging

/**
 * The default capacity is 8 * 1024 = 8192, which is passed to the ScanRecordSet.
 */
class QueryRecordSequenceListener(config: AerospikeConfig,
                                  defaultCapacity: Int = 8 * 1024)
  extends RecordSequenceListener with Logging {

  private val scannedRecords: ScanRecordSet = this.synchronized {
    new ScanRecordSet(defaultCapacity)
  }

  override def onRecord(key: Key, record: Record): Unit = {
    scannedRecords.put(new KeyRecord(key, record))
  }

  override def onSuccess(): Unit = scannedRecords.put(ScanRecordSet.END)

  override def onFailure(exception: AerospikeException): Unit = {
    logError(s"spark partition-id: ${TaskContext.getPartitionId}, " +
      s"failure in ${this.getClass.getName}, exception: ${exception}}")

    // On failure, END is put before the set is closed, and the exception is then rethrown to the
    // caller.
    scannedRecords.put(ScanRecordSet.END)
    scannedRecords.close()
    throw exception
  }

  def getRecord = scannedRecords
}
