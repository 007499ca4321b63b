/*
 * Each row is turned into a batch record carrying its own policy, then buffered until the batch
 * size is reached or commit is called. Flush numbers each batch, sends a copy of the buffer and
 * reads the refused records back from the listener. The buffer is emptied before any failure is
 * raised. Abort drops the rows not yet sent, and close does nothing.
 */
package com.aerospike.spark.writers

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

import com.aerospike.client.{AerospikeClient, AerospikeException, BatchRecord, BatchWrite, Operation}
import com.aerospike.client.policy.BatchWritePolicy
import com.aerospike.spark.{AerospikeConfig, AerospikeConnection}
import com.aerospike.spark.policy.BatchPolicyBuilder
import com.aerospike.spark.query.listeners.FutureBatchOperateListListener
import com.aerospike.spark.sql.sources.v2.writer.WriteUtility
import org.apache.spark.TaskContext
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.connector.write.{DataWriter, WriterCommitMessage}
import org.apache.spark.sql.types.StructType

/**
 * Buffers aerospike.write.batchsize rows and sends them as one batch write; a record the server
 * refuses fails the task with its key.
 */
class AerospikeBatchRecordWriter(config: AerospikeConfig, schema: StructType)
  extends DataWriter[InternalRow] with Logging {

  val client: AerospikeClient = AerospikeConnection.getClient(config)
  val writeConfiguration = new com.aerospike.spark.sql.sources.v2.WriteConfiguration(client, config, schema)
  private val batchPolicy = new BatchPolicyBuilder(config).getBatchPolicy
  /**
   * Initial capacity equals the flush threshold, so the buffer never grows past it.
   */
  private val buffer = new ArrayBuffer[BatchRecord](writeConfiguration.writeBatchSize)
  /**
   * Counts flushes; the count goes into the listener's name and the log line.
   */
  private var batchId = 0

  override def write(row: InternalRow): Unit = {
    val (key, policy, bins) = WriteUtility.rowWrite(schema, row, writeConfiguration)
    // A batch record needs a BatchWritePolicy, so the seven per-record fields are copied from the
    // row's WritePolicy.
    val recordPolicy = new BatchWritePolicy()
    recordPolicy.recordExistsAction = policy.recordExistsAction
    recordPolicy.generationPolicy = policy.generationPolicy
    recordPolicy.generation = policy.generation
    recordPolicy.expiration = policy.expiration
    recordPolicy.commitLevel = policy.commitLevel
    recordPolicy.durableDelete = policy.durableDelete
    recordPolicy.sendKey = policy.sendKey
    buffer += new BatchWrite(recordPolicy, key, bins.map(bin => Operation.put(bin)).toArray)
    // With a batch size of 100, the 100th row triggers the send.
    if (buffer.size >= writeConfiguration.writeBatchSize) flush()
  }

  /**
   * An empty buffer sends nothing and leaves batchId unchanged, so committing an empty task makes
   * no call.
   */
  private def flush(): Unit = if (buffer.nonEmpty) {
    batchId += 1
    val listener = new FutureBatchOperateListListener(
      s"partition-${TaskContext.getPartitionId()}-batch-$batchId", config)
    // The copy detaches the sent list from the buffer, which is cleared below.
    client.operate(null, listener, batchPolicy, new java.util.ArrayList[BatchRecord](buffer.asJava))
    val refused = listener.erroredRecords()
    logInfo(s"finished batch $batchId of ${buffer.size} records, ${refused.size} refused")
    // Cleared before the throw, so a later flush never resends a refused batch.
    buffer.clear()
    if (refused.nonEmpty) {
      // The exception takes the first refused record's result code, while its message lists every
      // refused key.
      throw new AerospikeException(refused.head.resultCode, "batch write refused: " +
        refused.map(r => s"key ${r.key} (result code ${r.resultCode})").mkString(", "))
    }
  }

  override def commit(): WriterCommitMessage = {
    // Sends the remainder; for example, 250 rows with a batch size of 100 leave 50 for this flush.
    flush()
    AerospikeWriterCommitMessage
  }

  /**
   * Drops only unsent rows; batches already sent stay written.
   */
  override def abort(): Unit = buffer.clear()

  override def close(): Unit = {}
}
