package com.aerospike.spark.query.listeners

import com.aerospike.client.listener.BatchOperateListListener
import com.aerospike.client.AerospikeException
import java.util
import com.aerospike.spark.AerospikeConfig
import com.aerospike.spark.converters.TypeConverter
import com.aerospike.client.{BatchRecord, ResultCode}
import org.apache.spark.internal.Logging

import java.util.concurrent.CompletableFuture
import scala.collection.JavaConverters._

class FutureBatchOperateListListener(batchId: String, config: AerospikeConfig)
  extends BatchOperateListListener with Logging {

  // Future which is returned to the calling method
  // This is used to signal if there were errors or not
  // This will contain the batch records with a non-OK result code
  val notOkBatchRecords = new CompletableFuture[Seq[BatchRecord]]()

  /**
   * {@inheritDoc}
   *
   * If status is false, then there were some errors.
   * The records with a non-OK result code complete the future.
   */
  override def onSuccess(records: util.List[BatchRecord], status: Boolean): Unit = {
    if (status) {
      logDebug(s"$batchId completed without any error")
      notOkBatchRecords.complete(Seq.empty)
    } else {
      // Only records with a non-zero result code are kept. Successful entries in a partly failed
      // batch are dropped.
      val notok = TypeConverter.convertJavaListToScalaList(records).filter(_.resultCode != ResultCode.OK)
      notOkBatchRecords.complete(notok.toSeq)
    }
  }

  override def onFailure(ae: AerospikeException): Unit = {
    logError(s"$batchId, exception:$ae")
    // After this, erroredRecords throws an ExecutionException wrapping this exception.
    notOkBatchRecords.completeExceptionally(ae)
  }

  /**
   * Blocks with no timeout until onSuccess or onFailure completes the future. Later completions
   * are ignored.
   */
  def erroredRecords(): Seq[BatchRecord] = notOkBatchRecords.get()
}
