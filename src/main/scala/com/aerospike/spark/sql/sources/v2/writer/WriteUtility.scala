package com.aerospike.spark.sql.sources.v2.writer

import java.util.concurrent.{Executors, TimeUnit}

import com.aerospike.client.{AerospikeClient, AerospikeException, ResultCode, Value}
import com.aerospike.spark.sql.sources.v2.WriteConfiguration
import scala.concurrent.{ExecutionContext, Future}
import com.aerospike.client.Bin
import com.aerospike.client.Key
import com.aerospike.client.policy.GenerationPolicy
import com.aerospike.client.policy.RecordExistsAction
import com.aerospike.client.policy.WritePolicy
import com.aerospike.spark.catalyst.JavaConverter
import com.aerospike.spark.AerospikeConfig
import com.aerospike.spark.AerospikeConnection

import org.apache.spark.internal.Logging
import org.apache.spark.sql.SaveMode
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.UnsafeRow
import org.apache.spark.sql.types._

/**
  * Helpers for writing rows into Aerospike.
  *
  */
object WriteUtility extends Logging{
  
  /**
   * These columns carry record metadata or the key, so they are never written as bins.
   */
  private def getMetaFields(config: AerospikeConfig): Set[String] = Set(
    config.keyColumn,
    config.digestColumn,
    config.expiryColumn,
    config.generationColumn,
    config.ttlColumn)

  /**
   * Bin names come back deduplicated by the set and sorted case-insensitively, so the order is the
   * same for every row with the same schema.
   */
  def getBinsToWrite (
    config: AerospikeConfig,
    schema: StructType  ): 
    Seq[String] = {
        val metaFields = getMetaFields(config)
        val fieldNames = schema.fields.map { field =>
          field.name
        }.toSet
        (fieldNames diff metaFields).toSeq.sortWith(_.toLowerCase < _.toLowerCase)
  }

  /**
   * The record key of a row: its digest column (binary, or a hex string) when digestColumn is
   * set, else its key column, which may name a field nested in struct columns ("a.b").
   */
  def rowKey(
    namespace: String,
    writeSet: String,
    keyColumn: String,
    digestColumn: String,
    iRow: InternalRow,
    schema: StructType): Key = {
        if (digestColumn != null) {
          val digest = schema(digestColumn).dataType match {
            case StringType => iRow.getUTF8String(schema.fieldIndex(digestColumn)).toString.grouped(2)
              .map(Integer.parseInt(_, 16).toByte).toArray
            case _ => iRow.getBinary(schema.fieldIndex(digestColumn))
          }
          // Only the digest identifies the record here; no user key value is stored.
          new Key(namespace, digest, writeSet, Value.NULL)
        }
        else {
          // A dotted key column names a field nested inside struct columns
          val keyObject = if (keyColumn.contains(".")) {
            // split takes a regex, so the dot must be escaped; "a.b" gives top level "a" and rest
            // path ["b"].
            val tokens = keyColumn.split("\\.")
            val topLevelPath = tokens(0)
            var m = schema(topLevelPath).dataType
            val restPath = tokens.slice(1, tokens.length)
            var restPathIdx = 0
            var data = iRow.get(schema.fieldIndex(topLevelPath), m)
            var result: Any = None
            while (restPathIdx < restPath.length) {
              m match {
                case mapType: StructType =>
                  val idx = mapType.fieldIndex(restPath(restPathIdx))
                  m = mapType(restPath(restPathIdx)).dataType
                  val dataSlice = data.asInstanceOf[UnsafeRow]
                  restPathIdx += 1
                  if (dataSlice.isNullAt(idx)) {
                    None
                  } else {
                    data = dataSlice.get(idx, m)
                  }
                case _ =>
                  result = data.asInstanceOf[UnsafeRow].get(0, m)
              }
            }
            // The leaf value as a top-level key column of its type gives it.
            JavaConverter.toJava(data, m)
          } else {
            JavaConverter.convertRowValue(iRow, schema.fieldIndex(keyColumn), schema(keyColumn).dataType)
          }
          new Key(namespace, writeSet, Value.get(keyObject))
      }
  }

  /**
    * helper method to write Row into aerospike
    *
    * @param config AerospikeConfig
    * @param iRow InternalRow
    * @param mode Save Mode
    * @param schema StructType
    */
  def writeRow(
    config: AerospikeConfig, 
    iRow: InternalRow, 
    mode: SaveMode, 
    schema: StructType)
  : Unit = {
    val client = AerospikeConnection.getClient(config)
    
    // Copying the client's default policy keeps the per-row changes below from leaking into other
    // writes that share that client.
    val policy: WritePolicy = new WritePolicy(client.writePolicyDefault)

    // Whether to use update / update only etc will be governed by Save mode.
    mode match {
      // ErrorIfExists and Ignore use the same create-only policy and differ only in how the catch
      // block treats KEY_EXISTS_ERROR.
      case SaveMode.ErrorIfExists => policy.recordExistsAction = RecordExistsAction.CREATE_ONLY
      case SaveMode.Ignore        => policy.recordExistsAction = RecordExistsAction.CREATE_ONLY
      case SaveMode.Overwrite     => policy.recordExistsAction = RecordExistsAction.REPLACE
      case SaveMode.Append        => policy.recordExistsAction = RecordExistsAction.UPDATE
    }
    val genPol = config.get(AerospikeConfig.generationPolicy)
    if (genPol != null)
      policy.generationPolicy = genPol.asInstanceOf[GenerationPolicy]

    // writeSet falls back to the read set when no write set is configured.
    val writeSet = if (config.writeSet == null) config.set else config.writeSet
    require(writeSet != null && !writeSet.isEmpty(), s"writeset can't be null or empty!")
    val pool = Executors.newFixedThreadPool(config.get(AerospikeConfig.MaxThreadCount).toString().toInt)
    var tasks = new scala.collection.mutable.ArrayBuffer[java.util.concurrent.Future[_]]()
    // Check if both key and digest columns have been mapped
    val hasUpdateByKey    = config.get(AerospikeConfig.UpdateByKey) != null
    val hasUpdateByDigest = config.get(AerospikeConfig.UpdateByDigest) != null
    // A record key comes from either a digest or a user key, never both, so configuring both is
    // rejected.
    if (hasUpdateByDigest && hasUpdateByKey)
      sys.error("Cannot use hasUpdateByKey and hasUpdateByDigest configuration together")
    // Build the key from either the digest column or the key column
    val key: Key = rowKey(config.namespace, writeSet,
      Option(config.get(AerospikeConfig.UpdateByKey)).map(_.toString).orNull,
      Option(config.get(AerospikeConfig.UpdateByDigest)).map(_.toString).orNull, iRow, schema)
    if (policy.generationPolicy == GenerationPolicy.EXPECT_GEN_EQUAL) {
      // With EXPECT_GEN_EQUAL the generation column must be in the schema, or fieldIndex throws.
      policy.generation = iRow.getInt(schema.fieldIndex(config.generationColumn))
    }

    //Set expiration of the record
    if (schema.fieldNames.contains(config.ttlColumn)) {
      val expIndex = schema.fieldIndex(config.ttlColumn)
      policy.expiration = iRow.getInt(expIndex)
    }

    // Initialize the bins
    val bins = getBinsToWrite(config, schema)
                      .map{ binName =>
      val binIndex = schema.fieldIndex(binName)
      val binDataType = schema(binName).dataType
      // A null column becomes a null bin rather than being left out of the put.
      if (iRow.isNullAt(binIndex))
        Bin.asNull(binName)
      else
        new Bin(binName, JavaConverter.convertRowValue(iRow, binIndex, binDataType))
    }
    tasks += pool.submit(new Runnable() {
      override def run() {
        try {
          client.put(policy, key, bins: _*)
        }
        catch {
          case ex: AerospikeException =>
            val message = ex.getMessage
            mode match {
              case SaveMode.ErrorIfExists =>
                ex.getResultCode() match {
                  case ResultCode.KEY_EXISTS_ERROR =>
                    logError(s"Key:${key} Error:${message} code:${ex.getResultCode} mode: ${SaveMode.ErrorIfExists}")
                    throw ex
                  case _ =>
                    logError(s"Key:${key} Error:${message} code: ${ex.getResultCode} mode: ${SaveMode.ErrorIfExists}")
                    throw ex
                }
              case SaveMode.Ignore =>
                ex.getResultCode() match {
                  // Ignore swallows only KEY_EXISTS_ERROR, logged as an existing key, so the row is skipped;
                  // any other code still fails the write.
                  case ResultCode.KEY_EXISTS_ERROR =>
                    logDebug(s"Ignoring existing Key:${key} "
                          + s" mode: ${SaveMode.Ignore}  code:${ex.getResultCode}")
                  case _ =>
                    logError(s"Key:${key} Error:${message} "
                          + s" mode: ${SaveMode.Ignore}  code:${ex.getResultCode} ")
                    throw ex
                }
              case SaveMode.Overwrite =>
                logError(s"Key:${key} Error:${message}"
                          + s" mode: ${SaveMode.Overwrite}  code:${ex.getResultCode} ")
                throw ex
              case SaveMode.Append =>
                ex.getResultCode() match {
                  // Append swallows only KEY_NOT_FOUND_ERROR, logged as a missing key; every other code is
                  // rethrown.
                  case ResultCode.KEY_NOT_FOUND_ERROR =>
                    logDebug(s"Ignoring missing Key:${key}  Error:${message}"
                          + s" mode: ${SaveMode.Append}  code:${ex.getResultCode}")
                  case _ =>
                    logError(s"Key:${key} Error:${message}"
                          + s" mode: ${SaveMode.Append}  code:${ex.getResultCode}")
                    throw ex
                }
              }
            }}
        })
    pool.shutdown()
    // The pool is shut down and waited on, and then each future's get() rethrows any exception
    // from the put. A failed write therefore fails this call rather than dying silently on a pool
    // thread.
    pool.awaitTermination(java.lang.Long.MAX_VALUE, TimeUnit.MILLISECONDS)
    val iterator = tasks.iterator
    while (iterator.hasNext) {
      iterator.next().get()
    }
  }

  /**
   * The key, write policy and bins of a row, as the write configuration says: generation and TTL
   * from their columns, null columns sent as null bins or left out.
   */
  def rowWrite(schema: StructType, row: InternalRow, wc: WriteConfiguration): (Key, WritePolicy, Seq[Bin]) = {
    val key = rowKey(wc.namespace, wc.writeSet, wc.keyInfo.map(_.keyColumn).orNull,
      wc.digestInfo.map(_.digestColumn).orNull, row, schema)
    val policy = new WritePolicy(wc.policy)
    // A record written by digest has no user key to send.
    policy.sendKey = policy.sendKey && wc.digestInfo.isEmpty
    wc.genInfo.foreach(g => policy.generation = row.getInt(g.generationIndex))
    wc.ttlInfo.filterNot(t => row.isNullAt(t.ttlIndex)).foreach(t => policy.expiration = row.getInt(t.ttlIndex))
    val bins = wc.binsToWrite.flatMap { binName =>
      val binIndex = schema.fieldIndex(binName)
      if (row.isNullAt(binIndex)) {
        if (wc.sendNullBins) Some(Bin.asNull(binName)) else None
      }
      else Some(new Bin(binName, JavaConverter.convertRowValue(row, binIndex, schema(binName).dataType)))
    }
    (key, policy, bins)
  }

  /**
   * Writes a row on the write configuration's pool; the future fails with the row's key when the
   * server refuses the write.
   */
  def syncWriteRow(client: AerospikeClient, schema: StructType, row: InternalRow,
                   wc: WriteConfiguration): Future[Any] = {
    val (key, policy, bins) = rowWrite(schema, row, wc)
    Future {
      try client.put(policy, key, bins: _*)
      catch {
        case e: AerospikeException =>
          throw new AerospikeException(e.getResultCode, s"write of key $key failed: ${e.getMessage}", e)
      }
    }(ExecutionContext.fromExecutor(wc.pool))
  }
}
