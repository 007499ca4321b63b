/*
 * Spark's write calls reach the connector here: truncate() only records that an overwrite was
 * asked, and build's Write acts on it when toBatch is called. That call runs before any writer
 * factory is handed out, so the set is emptied before rows arrive. Batch tasks and streaming
 * epochs both get their writers from AerospikeStreamWriteFactory. Commit and abort do nothing
 * here, so all writing and failure handling happens inside each task's writer.
 */
package com.aerospike.spark.sql.sources.v2

import com.aerospike.spark.{AerospikeConfig, AerospikeConnection}
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.connector.write._
import org.apache.spark.sql.connector.write.streaming.{StreamingDataWriterFactory, StreamingWrite}
import org.apache.spark.sql.types.StructType

/**
 * Batch and streaming writes of a DataFrame; an overwrite truncates the write set first. Each task
 * writes through the writer AerospikeStreamWriteFactory chooses.
 */
class AerospikeWriteBuilder(config: AerospikeConfig, schema: StructType)
  extends WriteBuilder with SupportsTruncate with Logging {

  /**
   * Set by truncate() and read only in toBatch; the streaming path never looks at it.
   */
  private var truncateFirst = false

  override def truncate(): WriteBuilder = {
    truncateFirst = true
    this
  }

  override def build(): Write = new Write {
    override def toBatch: BatchWrite = {
      // Truncation happens while the batch write is being planned, before any task writes, so rows
      // from this write are not removed.
      if (truncateFirst) truncateWriteSet()
      new AerospikeBatchWrite(config, schema)
    }

    override def toStreaming: StreamingWrite = new AerospikeStreamingWrite(config, schema)
  }

  private def truncateWriteSet(): Unit = {
    // A null writeSet falls back to set; for example, writeSet null and set "users" truncates
    // namespace/users.
    val writeSet = Option(config.writeSet).getOrElse(config.set)
    logInfo(s"overwrite: truncating ${config.namespace}/$writeSet")
    // The null before-time asks the client to truncate every record in the set, not only records
    // older than a given time.
    AerospikeConnection.getClient(config).truncate(null, config.namespace, writeSet, null)
  }
}

class AerospikeBatchWrite(config: AerospikeConfig, schema: StructType) extends BatchWrite {
  override def createBatchWriterFactory(info: PhysicalWriteInfo): DataWriterFactory =
    new AerospikeDataWriterFactory(config, schema)

  /**
   * No task returns data the driver needs to merge, so commit is empty, and abort leaves rows that
   * tasks already wrote in place.
   */
  override def commit(messages: Array[WriterCommitMessage]): Unit = {}

  override def abort(messages: Array[WriterCommitMessage]): Unit = {}
}

class AerospikeDataWriterFactory(config: AerospikeConfig, schema: StructType) extends DataWriterFactory {
  override def createWriter(partitionId: Int, taskId: Long): DataWriter[InternalRow] =
    // A batch write has no epochs, so epoch 0 is passed to reuse the streaming factory.
    new AerospikeStreamWriteFactory(config, schema).createWriter(partitionId, taskId, 0L)
}

class AerospikeStreamingWrite(config: AerospikeConfig, schema: StructType) extends StreamingWrite {
  override def createStreamingWriterFactory(info: PhysicalWriteInfo): StreamingDataWriterFactory =
    new AerospikeStreamWriteFactory(config, schema)

  override def commit(epochId: Long, messages: Array[WriterCommitMessage]): Unit = {}

  override def abort(epochId: Long, messages: Array[WriterCommitMessage]): Unit = {}
}
