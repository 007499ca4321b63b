/*
 * Holds the aerospike.* options of one read or write as a map with lower-cased keys, and turns
 * them into typed settings. newConfig builds every instance: it lower-cases the keys, turns a
 * generation-policy string into the client's enum, and lays the values over the built-in defaults.
 * Most accessors go through getIfNotEmpty, which treats a missing, null or blank value as absent
 * and falls back to a default for that setting. They then trim and parse the text, so a bad value
 * throws when it is read, not when the config is built.
 */
package com.aerospike.spark

import com.aerospike.client.policy.{CommitLevel, GenerationPolicy, RecordExistsAction}
import org.apache.spark.sql.RuntimeConfig

/**
 * The aerospike.* settings of a read or a write. Keys are kept lower-cased, because table options
 * reach here through a CaseInsensitiveStringMap, so every look-up ignores case.
 */
class AerospikeConfig private(val properties: Map[String, Any]) extends Serializable {
  import AerospikeConfig._

  /**
   * The key is lower-cased to match the stored keys, so "aerospike.updateByKey" finds
   * "aerospike.updatebykey"; a missing key gives null.
   */
  def get(key: String): Any = properties.getOrElse(key.toLowerCase, null)

  /**
   * The value of key, or defaultValue when the key is absent or its value is empty.
   */
  def getIfNotEmpty(key: String, defaultValue: Any): Any = Option(get(key)) match {
    // A value counts as empty when its text trims to nothing, so "  " falls back just like null.
    case Some(value) if value.toString.trim.nonEmpty => value
    case _ => defaultValue
  }

  /**
   * Gives null when both the value and defaultValue are absent, as set() does without
   * aerospike.set.
   */
  private def string(key: String, defaultValue: String): String =
    Option(getIfNotEmpty(key, defaultValue)).map(_.toString.trim).orNull

  /**
   * Scala's toBoolean accepts true or false in any case and throws IllegalArgumentException on
   * anything else, such as "yes".
   */
  private def boolean(key: String, defaultValue: Boolean): Boolean =
    string(key, defaultValue.toString).toBoolean

  private def int(key: String, defaultValue: Int): Int = string(key, defaultValue.toString).toInt

  def namespace(): String = string(NameSpace, "test")
  def set(): String = string(SetName, null)
  /**
   * Falls back to the plain set name, so aerospike.set=people with no readset reads people.
   */
  def readSet(): String = string(ReadSet, set())
  def writeSet(): String = string(WriteSet, null)
  def keyColumn(): String = string(KeyColumn, "__key")
  def digestColumn(): String = string(DigestColumn, "__digest")
  def expiryColumn(): String = string(ExpiryColumn, "__expiry")
  def generationColumn(): String = string(GenerationColumn, "__generation")
  def ttlColumn(): String = string(TTLColumn, "__ttl")

  /** The columns that carry the key or the record's metadata, not bins. */
  def metaColumns(): Set[String] = Set(keyColumn(), digestColumn(), expiryColumn(), generationColumn(), ttlColumn())
  def schemaScan(): Int = int(SchemaScan, 100)
  def partialUpdate(): Boolean = boolean(PartialUpdate, false)
  def secondaryIndexEnabled(): Boolean = boolean(SecondaryIndexEnabled, false)
  def flexSchema(): Boolean = boolean(FlexSchema, true)
  def durableDelete(): Boolean = boolean(DurableDelete, false)
  def useBufferedWrite(): Boolean = boolean(UseBufferedWrite, false)
  def getWriteBatchSize(): Int = int(WriteBatchSize, 5000)
  def getRecordsPerSecond(): Int = int(RecordsPerSecond, 0)
  def getMaxRecord(): Long = string(MaxRecords, "0").toLong
  /**
   * Upper-cased first, so "commit_master" becomes COMMIT_MASTER; a name the enum lacks throws
   * IllegalArgumentException.
   */
  def getCommitLevel(): CommitLevel = CommitLevel.valueOf(string(CommitLevelKey, "COMMIT_ALL").toUpperCase)

  /**
   * Reads the raw value, which the defaults fill with "update" when the user gave none; any text
   * but the four listed maps to UPDATE.
   */
  def getWriteMode(): RecordExistsAction = get(WriteMode).toString.toLowerCase.trim match {
    case "update_only" => RecordExistsAction.UPDATE_ONLY
    case "replace_only" => RecordExistsAction.REPLACE_ONLY
    case "replace" => RecordExistsAction.REPLACE
    case "create_only" => RecordExistsAction.CREATE_ONLY
    case _ => RecordExistsAction.UPDATE
  }
}

object AerospikeConfig {
  val SeedHost = "aerospike.seedhost"
  val NameSpace = "aerospike.namespace"
  val SetName = "aerospike.set"
  val ReadSet = "aerospike.readset"
  val WriteSet = "aerospike.writeset"
  val UpdateByKey = "aerospike.updateByKey"
  val UpdateByDigest = "aerospike.updateByDigest"
  val WriteMode = "aerospike.write.mode"
  val KeyType = "aerospike.keyType"
  val DigestType = "aerospike.digestType"
  val KeyColumn = "aerospike.keyColumn"
  val DigestColumn = "aerospike.digestColumn"
  val ExpiryColumn = "aerospike.expiryColumn"
  val GenerationColumn = "aerospike.generationColumn"
  val TTLColumn = "aerospike.ttlColumn"
  val generationPolicy = "aerospike.generationPolicy"
  val SchemaScan = "aerospike.schema.scan"
  val FlexSchema = "aerospike.schema.flexible"
  val PartialUpdate = "aerospike.partialUpdate"
  val DurableDelete = "aerospike.durableDelete"
  val CommitLevelKey = "aerospike.commitLevel"
  val UseBufferedWrite = "aerospike.write.buffered"
  val WriteBatchSize = "aerospike.write.batchsize"
  val MaxThreadCount = "aerospike.maxthreadcount"
  val BatchMax = "aerospike.batchMax"
  val DefaultBatchMax = 5000
  val RecordsPerSecond = "aerospike.recordspersecond"
  val MaxRecords = "aerospike.maxrecords"
  val SecondaryIndexEnabled = "aerospike.sindex.enable"
  val SecondaryIndex = "aerospike.sindex"
  val PushDownFilter = "aerospike.sindex.filter"
  val PushDownExpressions = "aerospike.pushdown.expressions"
  val PartitionFactor = "aerospike.partition.factor"
  val BucketSize = "aerospike.bucket.size"
  val RateLimit = "aerospike.ratelimit"
  val RetryMaxAttempts = "aerospike.retry.maxattempts"
  val EventLoopSize = "aerospike.eventloop.size"

  private val Defaults: Map[String, Any] = Map(WriteMode -> "update", MaxThreadCount -> 1)

  def newConfig(props: Map[String, Any]): AerospikeConfig = {
    // Keys that differ only in case collapse into one entry.
    val lowerCased = props.map { case (k, v) => k.toLowerCase -> v }
    // The generation policy is read as the client's enum, e.g. "expect_gen_equal".
    val typed = lowerCased.get(generationPolicy.toLowerCase) match {
      // Only a String is converted, e.g. " expect_gen_equal " becomes EXPECT_GEN_EQUAL; an unknown
      // name throws.
      case Some(p: String) => lowerCased + (generationPolicy.toLowerCase -> GenerationPolicy.valueOf(p.trim.toUpperCase))
      case _ => lowerCased
    }
    // Defaults come first in ++, so a user value under the same key replaces them.
    new AerospikeConfig(Defaults.map { case (k, v) => k.toLowerCase -> v } ++ typed)
  }

  def apply(conf: RuntimeConfig): AerospikeConfig =
    // Only session settings whose names start with "aerospike" are kept.
    newConfig(conf.getAll.filterKeys(_.startsWith("aerospike")))
}
