package com.aerospike.spark.query.listeners

import com.aerospike.client.AerospikeException
import com.aerospike.client.query.KeyRecord

/**
 * The listener of an asynchronous scan or query that is itself the iterator over the records it
 * receives. A failed scan ends the iteration with the server's error rather than with fewer rows.
 */
class RecordSequenceRecordSet(partitionId: Int, capacity: Int)
  extends ScanRecordSequenceListener(capacity) with Iterator[KeyRecord] {

  @volatile private var failure: AerospikeException = _
  private lazy val records = getRecord.iterator

  override def onFailure(exception: AerospikeException): Unit = {
    failure = exception
    super.onFailure(exception)
  }

  override def hasNext: Boolean = {
    val more = records.hasNext
    if (!more && failure != null) {
      throw new AerospikeException(s"spark partition-id: $partitionId, scan failed", failure)
    }
    more
  }

  override def next(): KeyRecord = records.next()
}
