package com.aerospike.spark.sql.sources.v2

import com.aerospike.spark.resilience.AerospikeResilience
import com.aerospike.spark.{AerospikeConfig, AerospikeConnection}
import com.aerospike.spark.converters.TypeConverter
import org.apache.spark.TaskContext
import org.apache.spark.internal.Logging
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.connector.catalog.{SupportsRead, SupportsWrite, Table, TableCapability}
import org.apache.spark.sql.connector.read.ScanBuilder
import org.apache.spark.sql.connector.write.{LogicalWriteInfo, WriteBuilder}
import org.apache.spark.sql.types._
import org.apache.spark.sql.util.CaseInsensitiveStringMap

import scala.collection.JavaConverters._

class AerospikeTable(options: CaseInsensitiveStringMap, userSchema: Option[StructType] = None)
  extends Table with SupportsRead with SupportsWrite with  Logging {

  protected val aerospikeConfFromSparkSession: Map[String, String] =
    SparkSession.getActiveSession match {
    // Keys must start with "aerospike" exactly as written, since startsWith is case-sensitive.
    // Other Spark settings are dropped.
    case Some(sparkSession) => sparkSession.conf.getAll.
      filterKeys { (key: String) => key.startsWith("aerospike") }
      // Options arrive lower-cased, so the session keys are lower-cased to meet them.
      .map { case (key, value) => key.toLowerCase -> value }
    case None =>
      logWarning("(SparkSession.getActiveSession.isDefined: false!, " +
        "couldn't get any aerospike config values from sparkContext configuration.")
      Map.empty[String, String]
  }

  val aerospikeConfig: AerospikeConfig = {
    // Table options come after the session values in ++, so for the same key the option value
    // wins.
    AerospikeConfig.newConfig(aerospikeConfFromSparkSession ++ options.asScala.toMap)
  }

  /**
   * A schema passed in by the caller is kept as is, and schema() then never runs an inference
   * scan.
   */
  var schemaCache: StructType = userSchema.orNull

  /**
   * If no namespace option is given, the table name falls back to "test".
   */
  override def name(): String = options.getOrDefault(AerospikeConfig.NameSpace, "test")

  override def capabilities(): java.util.Set[TableCapability] = Set(
    TableCapability.BATCH_READ,
    TableCapability.BATCH_WRITE,
    TableCapability.STREAMING_WRITE,
    TableCapability.ACCEPT_ANY_SCHEMA,
    TableCapability.TRUNCATE
  ).asJava

  /**
   * Creates a {@link ScanBuilder} that can be used to read data from the table.
   * Spark will call this method at the beginning of each query, then call methods of {@link ScanBuilder}
   * to apply operator pushdown, and create a {@link org.apache.spark.sql.connector.read.Scan} at the end.
   *
   * @param scanOptions The options for reading, which is an immutable case-insensitive
   *                    string-to-string map.
   */
  override def newScanBuilder(scanOptions: CaseInsensitiveStringMap): ScanBuilder = {
    logInfo(s"sparkConf: ${aerospikeConfFromSparkSession}" +
      s" \n scanOptions: ${scanOptions.asScala.toMap}" )

    // Only session values and scan options are merged here, with scan options winning on equal
    // keys. The table's own options are not part of this config.
    val configFromInput = AerospikeConfig.newConfig(
      aerospikeConfFromSparkSession ++
        scanOptions.asScala.toMap)

    logInfo(s"AerospikeConfig for scan: ${configFromInput.properties}")

    // The first call to schema() may run an inference scan. Later calls return the cached result.
    new AerospikeScanBuilder(schema(), configFromInput)
  }

  private def inferSchema(config: AerospikeConfig): StructType = {

    object KeyType {
      val intType = "int"
      val shortType = "short"
      val longType = "long"
      val doubleType = "double"
      val floatType = "float"
      val dateType = "date"
      val timeStampType = "timestamp"
      val stringType = "string"
      val binaryType = "binary"
    }

    object DigestType {
      val stringType = "string"
      val binaryType = "binary"
    }

    val keyDataType = Option(config.get(AerospikeConfig.KeyType)) match {
      case Some(x) => x.toString.toLowerCase().trim match {
        case KeyType.intType => IntegerType
        case KeyType.shortType => ShortType
        case KeyType.longType => LongType
        case KeyType.doubleType => DoubleType
        case KeyType.floatType => FloatType
        case KeyType.stringType => StringType
        case KeyType.timeStampType => TimestampType
        case KeyType.dateType => DateType
        case KeyType.binaryType => BinaryType
        // An unrecognised key type falls back to StringType, just like a missing one.
        case _ => StringType
      }
      case None => StringType
    }

    val digestDataType = Option(config.get(AerospikeConfig.DigestType)) match {
      case Some(x) => x.toString.toLowerCase().trim match {
        case DigestType.stringType => StringType
        // Any digest type other than "string" maps to BinaryType.
        case _ => BinaryType
      }
      case None => BinaryType
    }

    val allBins = scala.collection.mutable.Map[String, StructField]()

    val metadataFields = Seq(
      StructField(config.keyColumn(), keyDataType, nullable = true),
      StructField(config.digestColumn(), digestDataType, nullable = true),
      StructField(config.expiryColumn(), IntegerType, nullable = false),
      StructField(config.generationColumn(), IntegerType, nullable = false),
      StructField(config.ttlColumn(), IntegerType, nullable = false)
    )

    /*
     * Check for the existence of schemaCache.  If it does not exist, then this is the first time
     * inferring the schema. If so, run a scan against the set and process accordingly.
     */
    if (schemaCache == null) {
      val client = AerospikeConnection.getClient(config)

      import com.aerospike.client.policy.ScanPolicy
      import com.aerospike.client.query.KeyRecord

      val sp = new ScanPolicy(client.scanPolicyDefault)
      // Caps the inference scan at schemaScan() records, which also bounds how many records the
      // callback buffers in memory.
      sp.maxRecords =  config.schemaScan()

      import scala.collection.mutable.ArrayBuffer

      val instance = new com.aerospike.client.ScanCallback() {
        val buffer: ArrayBuffer[KeyRecord] = ArrayBuffer[KeyRecord]()
        // Nodes are scanned concurrently, so appends are serialized.
        def scanCallback(key: com.aerospike.client.Key, record: com.aerospike.client.Record): Unit = synchronized {
          buffer.append(new KeyRecord(key, record))
        }
        def getAll(): List[KeyRecord] = buffer.toList
      }

      logDebug(s"partition-id:${TaskContext.getPartitionId()}, " +
        s"scanning namespace: ${config.namespace}, set: ${config.set} to infer schema")

      new AerospikeResilience(config)

      client.scanAll(sp, config.namespace, config.set, instance)

      val recordSet = instance.getAll()

      try {
          recordSet.flatMap {keyRecord =>
            logDebug(s"record retrieved for schema inference: ${keyRecord.record}")
            keyRecord.record.bins.asScala.map { case (binName, binVal) =>
              val field = TypeConverter.valueToSchema(binName -> binVal)
              // A bin seen in several records keeps the field from the last record processed.
              allBins += (binName -> field)
            }
        }
      }
      catch {
        case e:Exception => {
          logError(s"caught exception while doing inference.", e)
          Map.empty
        }
      }
    }

    // allBins is a map, so bin column order follows map iteration order, not scan order.
    val bins = for ((b, f) <- allBins) yield (b -> TypeConverter.toSparkField(f))
    // The five metadata columns always come first: key, digest, expiry, generation, ttl. If the
    // scan returned no records, the schema has only these five columns.
    schemaCache = StructType(metadataFields ++ bins.values)
    logDebug(s"inferred aerospikeSchema: ${schemaCache}")
    schemaCache
  }

  override def schema(): StructType = {
    if (schemaCache != null) schemaCache else inferSchema(aerospikeConfig)
  }

  /**
   * Merges the aerospike settings of the Spark session with the write options
   * and builds the writer from the resulting config and the write schema.
   *
   * @param info logical information about the write
   * @return the write builder
   */
  override def newWriteBuilder(info: LogicalWriteInfo): WriteBuilder = {
    // Write options come after the session values, so for the same key the write option wins.
    val allParameters: Map[String, String] = aerospikeConfFromSparkSession ++
      Map(info.options().asScala.toSeq: _*)

    logInfo(s"sparkConf: ${aerospikeConfFromSparkSession} \n " +
      s"write options: ${Map(info.options().asScala.toSeq: _*)}")

    val config = AerospikeConfig.newConfig(allParameters)

    logInfo(s"AerospikeConfig for write builder: ${config.properties}")

    val writeSchema = info.schema()

    new AerospikeWriteBuilder(config, writeSchema)
  }
}
