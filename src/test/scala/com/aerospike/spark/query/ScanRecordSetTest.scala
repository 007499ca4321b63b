package com.aerospike.spark.query

import com.aerospike.client.query.KeyRecord
import org.junit.Assert._
import org.junit.Test

/** The record sets between a scan's producer threads and the task that reads them. */
class ScanRecordSetTest {
  private val record = new KeyRecord(null, null)

  /** A producer thread blocked on a full queue of one record. */
  private def blockedProducer(put: => Unit): Thread = {
    val t = new Thread(() => put)
    t.start()
    while (t.getState != Thread.State.WAITING) Thread.sleep(10)
    t
  }

  @Test(timeout = 10000) def anInterruptedProducerEndsTheRecords(): Unit = {
    val set = new ScanRecordSet(1)
    set.put(record)
    blockedProducer(set.put(record)).interrupt()
    assertFalse(set.iterator.hasNext)
  }

  @Test(timeout = 10000) def closingFreesABlockedProducer(): Unit = {
    val (in003, in005) = (new com.aerospike.spark.sql.query.ScanRecordSet(1), new com.aerospike.spark.sql.scan.ScanRecordSet(1))
    val copies = Seq[(() => Boolean, () => Unit)]((() => in003.put(record), () => in003.close()),
      (() => in005.put(record), () => in005.close()))
    for ((put, close) <- copies) {
      put()
      val producer = blockedProducer(put())
      close()
      producer.join()
    }
  }
}
