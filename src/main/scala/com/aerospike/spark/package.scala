package com.aerospike

import com.aerospike.client.{Key, Value}
import com.aerospike.spark.converters.{AerojoinTypeConverter, TypeConverter}
import com.aerospike.spark.policy.BatchPolicyBuilder
import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.apache.spark.sql.types._

package object spark {

  /**
   * Joins each row of dataFrame, by the value of its keyCol, with the record of that key in
   * namespace/set: a row of schema for each key that has a record (the key column, the bins, nested
   * arrays and structs). Settings are the session's aerospike.* ones, then conf.
   */
  def aerolookup(dataFrame: DataFrame,
                 keyCol: String,
                 set: String,
                 schema: StructType,
                 namespace: String,
                 conf: Map[String, Any] = Map.empty): DataFrame = {
    val sessionConf = SparkSession.getActiveSession.map(_.conf.getAll.filterKeys(_.startsWith("aerospike")).toMap)
      .getOrElse(Map.empty[String, String])
    val config = AerospikeConfig.newConfig(sessionConf ++ conf + (AerospikeConfig.NameSpace -> namespace))
    val converters = schema.fields.map(f => converter(f.dataType))
    val keyColumn = config.keyColumn
    val rows = dataFrame.select(keyCol).rdd.mapPartitions { input =>
      val keys = input.map(_.get(0)).filter(_ != null).map(k => new Key(namespace, set, Value.get(k))).toArray
      if (keys.isEmpty) Iterator.empty
      else {
        val client = AerospikeConnection.getClient(config)
        val records = client.get(new BatchPolicyBuilder(config).getBatchPolicy, keys)
        keys.zip(records).iterator.filter(_._2 != null).map { case (key, record) =>
          Row.fromSeq(schema.fields.zip(converters).map { case (field, convert) =>
            if (field.name == keyColumn) AerojoinTypeConverter.keyToValue(key.userKey.getObject, schema, keyColumn)
            else convert(record.bins.get(field.name))
          })
        }
      }
    }
    dataFrame.sparkSession.createDataFrame(rows, schema)
  }

  /** A bin value as the external value of dataType: numbers narrowed, lists and maps nested. */
  private def converter(dataType: DataType): Any => Any = {
    val convert: Any => Any = dataType match {
      case ArrayType(element, _) =>
        val elementConverter = converter(element)
        AerojoinTypeConverter.extractArray(elementConverter, _)
      case struct: StructType =>
        val fields = struct.fields.map(f => (f.name, converter(f.dataType)))
        map => AerojoinTypeConverter.aeroJoinStructConverter(fields, map.asInstanceOf[java.util.Map[Any, Any]])
      case IntegerType => _.asInstanceOf[Number].intValue()
      case ShortType => _.asInstanceOf[Number].shortValue()
      case FloatType => _.asInstanceOf[Number].floatValue()
      case DoubleType => _.asInstanceOf[Number].doubleValue()
      case StringType => _.toString
      case DateType => v => new java.sql.Date(TypeConverter.convertToLong(v))
      case TimestampType => v => new java.sql.Timestamp(TypeConverter.convertToLong(v))
      case _: DecimalType => v => new java.math.BigDecimal(v.toString)
      case _ => identity
    }
    value => if (value == null) null else convert(value)
  }
}
