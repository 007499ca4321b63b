/*
 * Writes Spark rows to Aerospike through the connector write API, turning each row into an
 * asynchronous write on the configured thread pool. Writes are grouped into batches of
 * writeBatchSize, and each full batch is awaited before the next row is submitted. commit awaits
 * the remaining writes, and abort and close both shut the pool down.
 */
package com.aerospike.spark.writers

import com.aerospike.client.AerospikeClient
import com.aerospike.spark.sql.sources.v2.writer.WriteUtility
import com.aerospike.spark.{AerospikeConfig, AerospikeConnection}
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.connector.write.{DataWriter, WriterCommitMessage}
import org.apache.spark.sql.types.StructType

import scala.collection.mutable.ArrayBuffer
import scala.concurrent.{Await, ExecutionContext, ExecutionContextExecutor, Future}
import scala.concurrent.duration.Duration

class AerospikeRecordWriter(config: AerospikeConfig,
                            schema: StructType)
  extends DataWriter[InternalRow]
    with Logging {

  val client: AerospikeClient = AerospikeConnection.getClient(config)
  val writeConfiguration = new com.aerospike.spark.sql.sources.v2.WriteConfiguration(client, config, schema)

  val bufferSize = writeConfiguration.writeBatchSize
  var batchId: Int = 1
  protected val buffer = new ArrayBuffer[InternalRow](bufferSize)
  protected val submittedFutures = new ArrayBuffer[Future[Any]](bufferSize)

  implicit val executionContext: ExecutionContextExecutor = ExecutionContext
    .fromExecutor(writeConfiguration.pool)

  def write(row: InternalRow): Unit = {
    // Blocks until all bufferSize pending writes finish, for example until rows 1 to 100 are done
    // when the 101st row arrives with a size of 100. A failed write's exception is rethrown by
    // Await.result.
    if (submittedFutures.size == bufferSize) {
      val seq = Future.sequence(submittedFutures)
      Await.result(seq, Duration.Inf)
      logInfo(s"finished processing batchID:$batchId with buffer size: ${submittedFutures.size}")
      buffer.clear()
      submittedFutures.clear()
      batchId += 1
    }

    // The row is copied because Spark may reuse the row object passed to write.
    buffer += row.copy()
    submittedFutures +=
      WriteUtility.syncWriteRow(client, schema, row, writeConfiguration)
  }

  def commit(): WriterCommitMessage = {
    // Waits for the writes of the final, possibly partial, batch before confirming the commit.
    val seq = Future.sequence(submittedFutures)
    Await.result(seq, Duration.Inf)

    AerospikeWriterCommitMessage
  }

  def abort(): Unit = {
    close()
  }

  def close(): Unit = {
    // Shuts down the pool that runs the row writes; abort reaches this through close.
    writeConfiguration.pool.shutdown()
  }
}
