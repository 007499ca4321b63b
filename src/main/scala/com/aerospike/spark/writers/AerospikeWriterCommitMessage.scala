/*
 * A single stateless commit message for Spark's connector write protocol, carrying no data.
 */
package com.aerospike.spark.writers


import org.apache.spark.sql.connector.write.WriterCommitMessage

case object AerospikeWriterCommitMessage extends WriterCommitMessage
