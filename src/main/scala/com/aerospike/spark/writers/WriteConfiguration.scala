/*
 * Builds, once per write, the Aerospike write policy and the column positions a writer needs, from
 * the connector config and the DataFrame schema. Fields initialise in declaration order, so policy
 * is ready before sendNullBins and genInfo read it, and digestInfo before keyInfo. Construction
 * throws if both or neither of the key and digest options are set, or if a named column is absent
 * from the schema.
 */
package com.aerospike.spark.writers

import com.aerospike.spark.AerospikeConfig
import org.apache.spark.internal.Logging
import org.apache.spark.sql.types.StructType

import com.aerospike.client.AerospikeClient
import com.aerospike.client.policy.GenerationPolicy
import com.aerospike.client.policy.RecordExistsAction
import com.aerospike.client.policy.WritePolicy
import com.aerospike.spark.sql.sources.v2.{DigestInfo, GenerationInfo, KeyInfo, TTLInfo}

/**
  * Configuration and metadata for writing a Dataframe to Aerospike
  */
final class WriteConfiguration(client: AerospikeClient, config: AerospikeConfig, schema: StructType) extends Serializable 
with Logging {
  
  val namespace: String = config.namespace
  
  /**
   * Starts from the client's default write policy, then applies the configured write mode and
   * durable-delete flag.
   */
  val policy: WritePolicy = {
    val policy = new WritePolicy(client.writePolicyDefault)
    policy.recordExistsAction = config.getWriteMode
    policy.durableDelete = config.durableDelete
    policy
  }
  
  /**
   * Null bins are sent only in UPDATE or UPDATE_ONLY mode with partial update off; for example
   * UPDATE with partialUpdate false gives true, while REPLACE gives false.
   */
  val sendNullBins : Boolean = {
    val inUpdateMode = (policy.recordExistsAction == RecordExistsAction.UPDATE || 
      policy.recordExistsAction == RecordExistsAction.UPDATE_ONLY)
    val result = inUpdateMode && !config.partialUpdate
    logDebug(s"mode: ${config.get(AerospikeConfig.WriteMode)},"+
      s" config.partialUpdate(): ${config.partialUpdate}, sendNullBins: $result")
    result
  }

  val genInfo : Option[GenerationInfo] = {
    // The generation policy is not set in this class, so it comes from the client's default
    // policy.
    if (policy.generationPolicy == GenerationPolicy.EXPECT_GEN_EQUAL)
      Some(new GenerationInfo(config.generationColumn, schema.fieldIndex(config.generationColumn)))
    else
      None
  }
  
  val writeSet: String = config.writeSet
  
  /**
   * Checking membership first lets ttlInfo be None instead of fieldIndex throwing for a missing
   * column.
   */
  private val hasTTLColumn: Boolean = schema.fieldNames.contains(config.ttlColumn)

  val ttlInfo : Option[TTLInfo] = {
    if (hasTTLColumn){ 
      Some(new TTLInfo(config.ttlColumn, schema.fieldIndex(config.ttlColumn)))
    } else 
      None
  }
  
  private val hasUpdateByKey: Boolean = config.getIfNotEmpty(AerospikeConfig.UpdateByKey, null) != null
  private val hasUpdateByDigest: Boolean = config.getIfNotEmpty(AerospikeConfig.UpdateByDigest, null) != null

  val digestInfo : Option[DigestInfo]  = {
    // The XOR requires exactly one of the two options to be non-empty; both or neither fails the
    // require with an IllegalArgumentException.
    require(hasUpdateByDigest ^ hasUpdateByKey,
      s"Either ${AerospikeConfig.UpdateByKey} (found:${config.get(AerospikeConfig.UpdateByKey)}) or" +
        s" ${AerospikeConfig.UpdateByDigest} (found:${config.get(AerospikeConfig.UpdateByDigest)}) must be set")

    if (hasUpdateByDigest) {
      Some(new DigestInfo(
        config.get(AerospikeConfig.UpdateByDigest).toString,
        schema.fieldIndex(config.get(AerospikeConfig.UpdateByDigest).toString),
        schema(config.get(AerospikeConfig.UpdateByDigest).toString).dataType)
      )
    } else
      None
  }
  
  val keyInfo : Option[KeyInfo] = {        
    if (digestInfo.isEmpty) {
      val keyColumn = config.get(AerospikeConfig.UpdateByKey).toString
      // A dotted name is taken as a nested key, so no top-level index (-1) or data type is looked
      // up.
      val isNestedKey = keyColumn.contains(".")
      if (isNestedKey) {
        Some(new KeyInfo(keyColumn, -1, dataType = None, nestedKey = true))
      } else Some(new KeyInfo(keyColumn, 
                              schema.fieldIndex(keyColumn), Some(schema(keyColumn).dataType)))
    } else {
      None 
    }
  }
  
  private val MetaFields = {
    Set(config.keyColumn, config.digestColumn, config.expiryColumn, config.generationColumn, config.ttlColumn)
  }
  
  val BinsToWrite: Seq[String] = {
    // Remove the key and metadata fields from the fields to be written as Bins to Aerospike
    val fieldNames = schema.fields.map(fld => fld.name).toSet
    // Metadata names not in the schema simply match nothing; sorting ignores case, so fields b, A,
    // c give A, b, c.
    fieldNames.diff(MetaFields).toSeq
      .sortWith(_.toLowerCase < _.toLowerCase)    
  }
}
