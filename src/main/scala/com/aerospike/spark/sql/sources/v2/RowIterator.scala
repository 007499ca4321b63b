/*
 * Spark partition reader that turns each KeyRecord from the iterator into an InternalRow. Columns
 * follow the order of requiredColumns. The configured digest, key, expiry, generation and TTL
 * column names pick record metadata; any other name is read as a bin and converted to its schema
 * type. next only checks for more input, while get consumes one record. close releases the scan
 * buffer when the iterator is a listener.
 */
package com.aerospike.spark.sql.sources.v2

import org.apache.spark.TaskContext
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.connector.read.PartitionReader
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String
import com.aerospike.client.query.KeyRecord
import com.aerospike.spark.AerospikeConfig
import com.aerospike.spark.converters.TypeConverter
import com.aerospike.spark.query.listeners.ScanRecordSequenceListener
import com.aerospike.spark.utility.HelperFunctions.ByteArray2Hex

class RowIterator(kri: Iterator[KeyRecord],
                  schema: StructType,
                  config: AerospikeConfig,
                  requiredColumns: Array[String] = null) extends PartitionReader[InternalRow] with Logging {
  val isFlexibleSchema = config.flexSchema
  /**
   * Does not advance the iterator; each get after a true next takes exactly one record.
   */
  override def next(): Boolean = kri.hasNext

  override def get(): InternalRow = {
    val kr = kri.next
    logDebug(s"record retrieved: $kr")
    val digestName = config.digestColumn
    val userKeyName = config.keyColumn
    // Converted up front for every row, whether or not the key column is requested.
    val userKey = TypeConverter.keyToValue(kr.key.userKey, schema, config.keyColumn)
    val expiration = kr.record.expiration
    val expirationName = config.expiryColumn
    val generation = kr.record.generation
    val generationName = config.generationColumn
    val ttl = kr.record.getTimeToLive
    val ttlName = config.ttlColumn

    // By passing in the schema we are indicating the dataType
    val fields = requiredColumns.map(binName => binName match {
      case `digestName`  => {
        // The schema type of the digest column decides its form: a hex string for StringType, raw
        // bytes otherwise.
        schema(schema.fieldIndex(digestName)).dataType match {
          case StringType => {
            // Digest is stored as a hex string
            UTF8String.fromString(ByteArray2Hex(kr.key.digest))
          }
          case _   => // Digest is stored as a byte array
            kr.key.digest
        }
      }
      case `userKeyName`   => userKey
      case `expirationName`  => expiration
      case `generationName`  => generation
      case `ttlName`         => ttl
      case _  =>
        // Need to pass in schema so we can determine the datatype that matches the schema
        TypeConverter.binToValue(schema(binName).dataType, (binName, kr.record.bins.get(binName)), isFlexibleSchema)
    })

    // copy detaches the row from the temporary one that fromSeq builds.
    val internalRow = InternalRow.fromSeq(fields.toSeq).copy()
    // mark absent values as null in the row
    for ((field, idx) <- fields.zip(0 until fields.length)) {
      // Bins that are missing or convert to null become SQL nulls at that column position.
      if (field == null) internalRow.setNullAt(idx)
    }
    logDebug(s"partitionid:${TaskContext.getPartitionId}, data extracted : ${internalRow.toSeq(schema)} ")

    internalRow
  }

  override def close(): Unit = kri match {
    case listener: ScanRecordSequenceListener => listener.getRecord.close()
    case _ =>
  }
}
