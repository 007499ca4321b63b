/*
 * Plans a Spark read of one Aerospike namespace and set. The reader keeps a mutable schema that
 * Spark may narrow through pruneColumns; if it is null, it is inferred by scanning sample records.
 * It also records the filters Spark pushes down. planInputPartitions then creates one
 * AerospikePartitionScan per partition from AerospikePartitionUtilities. Each scan gets the
 * current schema, the recorded filters and the column names. outputPartitioning reports the same
 * partition count.
 */
package com.aerospike.spark.sql.sources.v2.reader

import java.util
import scala.collection.JavaConverters.mapAsScalaMapConverter
import scala.collection.mutable.ArrayBuffer
import scala.collection.mutable.Map
import org.apache.spark.Partition
import com.aerospike.client.Key
import com.aerospike.client.Record
import org.apache.spark.internal.Logging
import com.aerospike.spark.AerospikeConnection
import com.aerospike.spark.converters.TypeConverter
import com.aerospike.spark.utility.AerospikePartitionUtilities
import org.apache.spark.sql.types._
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.sources.v2.reader.DataSourceReader
import org.apache.spark.sql.sources.v2.reader.InputPartition
import org.apache.spark.sql.sources.v2.reader.SupportsPushDownFilters
import org.apache.spark.sql.sources.v2.reader.SupportsPushDownRequiredColumns
import org.apache.spark.sql.sources.Filter
import org.apache.spark.sql.sources.v2.reader.SupportsReportPartitioning
import org.apache.spark.sql.sources.v2.reader.partitioning.Partitioning
import com.aerospike.spark.sql.sources.v2.OutputPartitioning
import com.aerospike.spark.sql.sources.v2.AerospikePartitionScan
import scala.collection.JavaConversions._
import com.aerospike.client.query.KeyRecord
import com.aerospike.client.policy.ScanPolicy
import com.aerospike.spark.AerospikeConfig

class AerospikeDataReader(inputSchema: StructType, config: AerospikeConfig)
  extends DataSourceReader with SupportsPushDownRequiredColumns with SupportsPushDownFilters
  with SupportsReportPartitioning with Logging {

  /**
   * Starts as the caller's schema. Null triggers inference in readSchema, and pruneColumns can
   * replace it.
   */
  var aerospikeSchema: StructType = inputSchema
  val asPartitions: Array[Partition] = AerospikePartitionUtilities.getPartitions(config)
  var allFilters: Seq[Filter] = Seq[Filter]()

  override def planInputPartitions(): util.List[InputPartition[InternalRow]] = {
    var inputPartitions: util.List[InputPartition[InternalRow]] = new util.ArrayList[InputPartition[InternalRow]]()
    // Arguments are evaluated left to right, so readSchema() fills aerospikeSchema before
    // getBinNames reads it for the same scan.
    for (partitionIndex <- asPartitions.indices) {
      inputPartitions.add(
        new AerospikePartitionScan(
          readSchema(),
          config,
          allFilters.toArray,
          asPartitions(partitionIndex),
          getBinNames(aerospikeSchema)))
    }
    inputPartitions
  }

  override def readSchema(): StructType = {
    // inferSchema assigns aerospikeSchema itself, so its return value is not needed here.
    if (aerospikeSchema == null) inferSchema(config)
    aerospikeSchema
  }

  override def pruneColumns(requiredSchema: StructType): Unit = {
    // Later scans request only these column names, because getBinNames reads this schema.
    this.aerospikeSchema = requiredSchema
  }

  /**
   * Push down filters, and returns unsupported filters.
   */
  override def pushFilters(filters: Array[Filter]): Array[Filter] = {
    // Every filter is both recorded for the scans and returned as unsupported, so Spark still
    // evaluates them on the rows it gets back.
    allFilters = filters
    filters
  }

  /**
   * Returns the filters that are pushed to the data source reader.
   *
   */
  override def pushedFilters(): Array[Filter] = allFilters.toArray

  /**
   * Returns true if the given [[Filter]] can be pushed down to the data source reader.
   */
  def isPushableFilter(filter: Filter): Boolean = true

  // Builds the schema from the metadata columns and the bins found by scanning sample records.
  private def inferSchema(
    config: AerospikeConfig): StructType = {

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
    }

    //If key type specified, then return that otherwise provide default type
    val keyType: DataType = Option(config.get(AerospikeConfig.KeyType)) match {
      case Some(x) => {
        // Trimmed and lowercased first, so " Long " maps to LongType. An unrecognised value falls
        // back to StringType.
        val s = x.toString().toLowerCase().trim()
        s match {
          case KeyType.intType => IntegerType
          case KeyType.shortType => ShortType
          case KeyType.longType => LongType
          case KeyType.doubleType => DoubleType
          case KeyType.floatType => FloatType
          case KeyType.stringType => StringType
          case KeyType.timeStampType => TimestampType
          case KeyType.dateType => DateType
          case KeyType.binaryType => BinaryType
          case _ => StringType
        }
      }
      case None => StringType
    }

    // If DigestType specified, then return that (String or Array[Byte]) otherwise
    // provide default type ( Array[Byte] )
    val digestType = Option(config.get(AerospikeConfig.DigestType)) match {
      case Some(x) => {
        // Only "string", in any case, selects StringType; every other value gives BinaryType.
        val s = x.toString().toLowerCase().trim()
        s match {
          case DigestType.stringType => StringType
          case _ => BinaryType
        }
      }
      //default digest type is Array of Bytes
      case None => BinaryType
    }

    // Keyed by bin name, so a bin seen in several records keeps the field from the last record
    // processed.
    val allBins: Map[String, StructField] = Map[String, StructField]()
    // These columns always come first in the inferred schema. Key and digest are nullable; expiry,
    // generation and ttl are not.
    val metadataFields = Seq(
      StructField(config.keyColumn(), keyType, nullable = true),
      StructField(config.digestColumn(), digestType, nullable = true),
      StructField(config.expiryColumn(), IntegerType, nullable = false),
      StructField(config.generationColumn(), IntegerType, nullable = false),
      StructField(config.ttlColumn(), IntegerType, nullable = false))

    if (aerospikeSchema == null) {
      val client = AerospikeConnection.getClient(config)
      val sp = new ScanPolicy(client.scanPolicyDefault)
      // Clears any filter expression copied from the default policy, and maxRecords caps the
      // sample at the configured schemaScan count.
      sp.filterExp = null
      sp.maxRecords = config.schemaScan()

      class InferenceCallback extends com.aerospike.client.ScanCallback {
        val buffer = new ArrayBuffer[KeyRecord]()

        // Nodes are scanned concurrently, so appends are serialized.
        override def scanCallback(key: Key, record: Record): Unit = synchronized {
          buffer.append(new KeyRecord(key, record))
        }

        def getAll: Seq[KeyRecord] = buffer.toList
      }

      val instance = new InferenceCallback()
      client.scanAll(sp, config.namespace(), config.set(), instance)

      // Read after scanAll returns, when the callback has received every sampled record.
      val recordSet: Seq[KeyRecord] = instance.getAll
      // feed allBins with a field for each bin
      try {
        for {
          keyRecord <- recordSet
          (binName, binVal) <- keyRecord.record.bins.asScala
        } yield {
          val field = TypeConverter.valueToSchema(binName -> binVal)
          allBins += (binName -> field)
        }
      } catch {
        // The empty map built here is discarded. Bins added to allBins before the exception stay
        // in the schema.
        case e: Exception => logError("Caught exception while doing inference.", e)
          Predef.Map.empty[String, StructField]
      }
    }

    // if the dataSet is empty, then only MetaData fields will be returned without any bins.
    val bins: Map[String, StructField] = allBins.map { case (b, f) => b -> TypeConverter.toSparkField(f) }

    // Bin columns follow the iteration order of the hash-based map, not the order in which records
    // were scanned.
    aerospikeSchema = StructType(metadataFields ++ bins.values)
    this.logInfo(s"inferred aerospikeSchema: ${aerospikeSchema}")
    aerospikeSchema
  }

  /**
   * The partition count matches planInputPartitions, which builds one scan per entry of
   * asPartitions.
   */
  override val outputPartitioning: Partitioning = new OutputPartitioning(asPartitions.length)

  /**
   * Returns every column name in the schema, including metadata columns such as key and digest.
   */
  def getBinNames(schema: StructType): Array[String] = schema.fields.map(x => x.name)
}
