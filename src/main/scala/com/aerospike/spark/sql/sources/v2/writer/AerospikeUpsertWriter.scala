/*
 * Spark DataSource V2 row writer that passes each incoming row, with the save mode and schema, to
 * WriteUtility.writeRow.
 */
package com.aerospike.spark.sql.sources.v2.writer

import org.apache.spark.sql.sources.v2.writer.DataWriter
import org.apache.spark.sql.sources.v2.writer.WriterCommitMessage
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.SaveMode
import org.apache.spark.sql.types.StructType
import org.apache.spark.internal.Logging
import com.aerospike.spark.AerospikeConfig

class AerospikeUpsertWriter(params: Map[String, String],
						    schema: StructType,
						    mode: SaveMode) 
extends DataWriter[InternalRow] with Logging {
	/**
	 * Built once per writer from the options and reused for every row.
	 */
	val config = AerospikeConfig.newConfig(params)

	override def abort(): Unit = {}

	override def write(iRow: InternalRow): Unit = {
		WriteUtility.writeRow(config, iRow, mode, schema)
	}
	
	override def commit() : WriterCommitMessage = {
			// Anonymous message with no fields.
			new WriterCommitMessage {}
	}
}
