package com.aerospike.spark.sql.sources.v2.writer


import org.apache.spark.sql.sources.v2.writer.{WriterCommitMessage}

/**
 * Singleton with no payload, so every writer task returns the identical message.
 */
case object AeropspikeWriterCommitMessage extends WriterCommitMessage
