package com.aerospike.spark.sql.sources.v2

import com.aerospike.client.AerospikeClient
import com.aerospike.client.policy.GenerationPolicy
import com.aerospike.client.policy.RecordExistsAction
import com.aerospike.client.policy.WritePolicy
import com.aerospike.spark.{AerospikeConfig, NamedThreadFactory}
import java.util.concurrent.{ExecutorService, Executors}
import org.apache.spark.sql.types.DataType
import org.apache.spark.sql.types.StructType

class WriteConfiguration(
    client :AerospikeClient,
    config: AerospikeConfig,
    schema: StructType
    ) extends Serializable with org.apache.spark.internal.Logging{

  val namespace: String = config.namespace

  val policy: WritePolicy = {
    val p =  new WritePolicy(client.writePolicyDefault)

    // The mode is trimmed and lower-cased before matching, so " Replace " selects REPLACE.
    config.get(AerospikeConfig.WriteMode).toString.toLowerCase.trim match {
      case "update" => p.recordExistsAction = RecordExistsAction.UPDATE
      case "update_only" =>p.recordExistsAction = RecordExistsAction.UPDATE_ONLY
      case "replace_only" =>p.recordExistsAction = RecordExistsAction.REPLACE_ONLY
      case "replace" =>p.recordExistsAction = RecordExistsAction.REPLACE
      case "create_only" =>p.recordExistsAction = RecordExistsAction.CREATE_ONLY
      // An unknown mode does not fail the write; it falls back to UPDATE.
      case x => logWarning(s"found unexpected write mode $x, using RecordExistsAction.UPDATE")
        p.recordExistsAction = RecordExistsAction.UPDATE
    }
    p
  }

  val writeBatchSize = config.getWriteBatchSize()
  require(writeBatchSize > 0)

  /**
   * The threads that send this writer's rows, aerospike.maxthreadcount of them.
   */
  @transient lazy val pool: ExecutorService = Executors.newFixedThreadPool(
    config.get(AerospikeConfig.MaxThreadCount).toString.toInt, new NamedThreadFactory("aerospike-spark-writer"))

  val sendNullBins: Boolean = {

    val inUpdateMode = policy.recordExistsAction match {
      case RecordExistsAction.UPDATE | RecordExistsAction.UPDATE_ONLY => true
      case _ => false
    }

    // Null bins are sent only in UPDATE or UPDATE_ONLY mode, and only when partialUpdate is off.
    val result = if ( inUpdateMode ) {
        // in update mode, a partial update doesn't send null bins.
        ! config.partialUpdate()
      }
      else {
        // in replace mode the config value is ignored since the new record replaces the existing record.
        false
      }
    logDebug(s" mode: ${ config.get(AerospikeConfig.WriteMode).toString.toLowerCase.trim } " +
      s"config.partialUpdate(): ${config.partialUpdate()}  sendNullBins: $result")
    result
  }

  val genInfo: Option[GenerationInfo] = {
    // fieldIndex throws if the generation column is missing from the schema.
    if (policy.generationPolicy == GenerationPolicy.EXPECT_GEN_EQUAL) {
      Some(GenerationInfo(config.generationColumn, schema.fieldIndex(config.generationColumn)))
    }
    else None
  }

  val writeSet: String = {
    val set = if ( config.writeSet == null) {
      config.set
    } else config.writeSet

    require( set != null && set.nonEmpty, "writeset can't be null or empty.")
    set
  }

  /**
   * The TTL column is optional, so contains is checked before calling fieldIndex.
   */
  private val hasTTLColumn: Boolean = schema.fieldNames.contains(config.ttlColumn)

  val ttlInfo: Option[TTLInfo] = {
    if (hasTTLColumn) {
      Some(TTLInfo(config.ttlColumn, schema.fieldIndex(config.ttlColumn)))
    }
    else None
  }

  private val hasUpdateByKey: Boolean = config.get(AerospikeConfig.UpdateByKey) != null
  val hasUpdateByDigest: Boolean = config.get(AerospikeConfig.UpdateByDigest) != null

  // Exactly one of UpdateByKey or UpdateByDigest must be set; the XOR fails when both or neither
  // are present.
  require(hasUpdateByDigest ^ hasUpdateByKey,
    s"Either AerospikeConfig.UpdateByKey (found:${config.get(AerospikeConfig.UpdateByKey)}) " +
      s"or AerospikeConfig.UpdateByDigest (found:${config.get(AerospikeConfig.UpdateByDigest)}) can be set." )

  val digestInfo: Option[DigestInfo] = {

    if (hasUpdateByDigest) {
      Some(DigestInfo(
        config.get(AerospikeConfig.UpdateByDigest).toString,
        schema.fieldIndex(config.get(AerospikeConfig.UpdateByDigest).toString),
        schema(config.get(AerospikeConfig.UpdateByDigest).toString).dataType))
    }
    else None
  }

  val keyInfo: Option[KeyInfo] = {

    if (digestInfo.isEmpty) {
      // use either key or digest from here on
      val keyColumn = config.get(AerospikeConfig.UpdateByKey).toString
      // if the key column is top level, then get the type from the schema, else it is a nested column, which
      // must be a String type column
      val isNestedKey: Boolean = keyColumn.contains(".")
      // A dotted key path cannot be resolved by fieldIndex, so a nested key gets index -1 and no
      // type.
      if (isNestedKey) {
        Some(KeyInfo(keyColumn, -1, None, true))
      }
      else {
        Some(KeyInfo(keyColumn, schema.fieldIndex(keyColumn), Some(schema(keyColumn).dataType)))
      }
    }
    else None
  }

  private val metaFields: Set[String] = Set(config.keyColumn, config.digestColumn,
    config.expiryColumn, config.generationColumn, config.ttlColumn)

  /**
   * Meta columns are never written as bins. Sorting case-insensitively gives a fixed bin order,
   * e.g. "b", "A", "c" becomes "A", "b", "c".
   */
  val binsToWrite: Seq[String] = (schema.fields.map( f => f.name).toSet -- metaFields).toSeq.sortWith(_.toLowerCase < _.toLowerCase)

}

/**
 * Default index -1 lies outside any valid zero-based column position.
 */
case class TTLInfo(ttlColumn: String = "", ttlIndex: Int = -1)

case class GenerationInfo(generationColumn: String = "", generationIndex: Int = -1)

/**
 * The digest column of a write by digest: binary, or a hex string.
 */
case class DigestInfo(digestColumn: String, digestIndex: Int, dataType: DataType)

/**
 * The key column of a write by key; a nested key ("a.b") has no index nor type of its own.
 */
case class KeyInfo(keyColumn: String, keyIndex: Int, dataType: Option[DataType], nestedKey: Boolean = false)
