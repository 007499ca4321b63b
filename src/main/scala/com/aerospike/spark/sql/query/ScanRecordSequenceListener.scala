package com.aerospike.spark.sql.query

import com.aerospike.client.{AerospikeClient, AerospikeException, Key, Record}
import com.aerospike.client.listener.RecordSequenceListener
import com.aerospike.client.query.KeyRecord
import com.aerospike.spark.{AerospikeConfig, AerospikeConnection}
import org.apache.spark.internal.Logging

/**
 * One listener feeds one ScanRecordSet, sized by defaultCapacity.
 */
class ScanRecordSequenceListener(config: AerospikeConfig, defaultCapacity: Int = 8192) extends RecordSequenceListener with Logging {
  val client: AerospikeClient = AerospikeConnection.getClient(config)

  private val scannedRecords: ScanRecordSet = this.synchronized {
    new ScanRecordSet(defaultCapacity)
  }

  override def onRecord(key: Key, record: Record): Unit = {
    // Pairing the key with its record lets the consumer tell which key each record came from.
    scannedRecords.put(new KeyRecord(key, record))
  }

  /**
   * This method is called when the scan completes successfully.
   * By putting the END signal into the outgoing queue, the blocking integrator
   * knows that there's no more data coming
   */
  override def onSuccess(): Unit = {
    scannedRecords.put(ScanRecordSet.END)
  }

  override def onFailure(exception: AerospikeException): Unit = {
    /* Signal the end of data and close the record set so that
     * consumers stop waiting, then propagate the failure.
     */
    logError(s"Failure in ScanRecordSequenceListener ${exception}}")
    scannedRecords.put(ScanRecordSet.END)
    scannedRecords.close()
    throw exception
  }

  /**
   * Returns the same set the callbacks write into, so consumers see records as they arrive.
   */
  def getRecord: ScanRecordSet = scannedRecords
}
