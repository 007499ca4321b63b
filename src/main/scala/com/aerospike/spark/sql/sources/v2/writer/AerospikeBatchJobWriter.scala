/*
 * Writes Spark rows to Aerospike as one asynchronous write per row, run on the write
 * configuration's thread pool and grouped into batches of writeBatchSize. write submits a future
 * for each row and, once a batch is full, blocks until that batch finishes before starting the
 * next. commit waits for the last, possibly partial, batch and returns an empty commit message,
 * while close does no work.
 */
package com.aerospike.spark.sql.sources.v2.writer

import com.aerospike.client.AerospikeClient
import com.aerospike.spark.sql.sources.v2.{WriteConfiguration, WriteUtility}
import com.aerospike.spark.{AerospikeConfig, AerospikeConnection}
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.sources.v2.writer.{DataWriter, WriterCommitMessage}
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.SaveMode

import scala.collection.mutable.ArrayBuffer
import scala.concurrent.{Await, ExecutionContext, ExecutionContextExecutor, Future}
import scala.concurrent.duration.Duration

class AerospikeBatchJobWriter(config: AerospikeConfig,
                              schema: StructType,
                              mode: SaveMode)
  extends DataWriter[InternalRow]
    with Logging {

  val client: AerospikeClient = AerospikeConnection.getClient(config)
  val writeConfiguration = new WriteConfiguration(client, config, mode, schema)

  val bufferSize = writeConfiguration.writeBatchSize
  var batchId : Int = 1
  protected val buffer = new ArrayBuffer[InternalRow](bufferSize)
  protected val submittedFutures = new ArrayBuffer[Future[Any]](bufferSize)

  implicit val executionContext: ExecutionContextExecutor = ExecutionContext
    .fromExecutor(writeConfiguration.pool)

  override def abort(): Unit = {
    close()
  }

  override def write(row: InternalRow): Unit = {
    // A batch is full once bufferSize futures are pending. With a size of 100, the 101st row waits
    // here until rows 1 to 100 are written, and Await.result rethrows a failed write's exception.
    if (submittedFutures.size == bufferSize ) {
      val seq = Future.sequence(submittedFutures)
      Await.result(seq, Duration.Inf)
      logInfo(s"finished processing batchID:$batchId  with buffer size: ${submittedFutures.size}")
      buffer.clear()
      submittedFutures.clear()
      batchId+=1
    }
    // The row is copied because Spark may reuse the row object. The buffer keeps these copies
    // until their batch completes.
    buffer += row.copy()
    submittedFutures +=
      WriteUtility.syncWriteRow(client, schema, row, writeConfiguration)
  }

  override def commit(): WriterCommitMessage = {
    // Waits for the writes of the final batch; an empty list completes at once.
    val seq = Future.sequence(submittedFutures)
    Await.result(seq, Duration.Inf)

    new WriterCommitMessage {}
  }

  def close(): Unit = {
  }

}
