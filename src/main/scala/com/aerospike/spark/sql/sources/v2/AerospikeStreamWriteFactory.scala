/*
 * Creates a data writer for each streaming write task, writing rows of the given schema to
 * Aerospike with either a batch writer or a record writer.
 */
package com.aerospike.spark.sql.sources.v2

import com.aerospike.spark.AerospikeConfig
import com.aerospike.spark.AerospikeConnection
import com.aerospike.spark.utility.ServerUtil._
import com.aerospike.spark.writers._
import org.apache.spark.TaskContext
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.connector.write.streaming.StreamingDataWriterFactory
import org.apache.spark.sql.types.StructType

class AerospikeStreamWriteFactory(config: AerospikeConfig, schema: StructType)
  extends StreamingDataWriterFactory
    with Logging {

  override def createWriter(partitionId: Int, taskId: Long, epochId: Long)
  : org.apache.spark.sql.connector.write.DataWriter[InternalRow] = {
    // The client comes from TaskContext's partition id rather than the partitionId argument, and
    // here it only serves the batch-support check.
    val client = AerospikeConnection.getClient(config, TaskContext.getPartitionId)
    // The batch writer needs both buffered writes enabled in the config and server batch support;
    // if either is missing, AerospikeRecordWriter is used.
    if (config.useBufferedWrite && batchWriteSupported(client)) {
      logInfo("Using AerospikeBatchRecordWriter to stream write")
      new AerospikeBatchRecordWriter(config, schema)
    }
    else {
      logInfo("Using AerospikeRecordWriter to stream write")
      new AerospikeRecordWriter(config, schema)
    }

  }
}
