package com.aerospike.spark.converters

import org.apache.spark.internal.Logging
import org.apache.spark.sql.Row
import com.aerospike.spark.converters.TypeConverter._
import org.apache.spark.sql.types.{GeoJSONType, StringType, StructType}

import scala.util.Try

/**
 * AerojoinTypeConverter is used when data is loaded by a lookup on a dataframe join.
 * In this case the key value is converted based on the join column dataType.
 */
object AerojoinTypeConverter extends Logging {

  /**
   * Takes a native Aerospike Key and converts it to a value based on the schema data type.
   * @param key Aerospike Key object associated with a record
   * @param schema Spark SQL schema from the scan
   * @param keyColumn name in schema of the Primary Key column
   * @return the converted key, or null if the key is null or the key column is not in the schema
   */
  def keyToValue(key: Any, schema: StructType, keyColumn: String = "__key"): Any = {
    // Looking up a missing field throws, so Try turns an absent key column into a null result.
    val dataType = Try(schema(keyColumn))
    if (key == null || ! dataType.isSuccess) null
    else {
      val isString = schema(keyColumn).dataType match {
        case StringType => true
        case GeoJSONType => true
        case _ => false
      }
      // String and GeoJSON columns take the key's toString form; other types go to TypeConverter.
      if (isString) {
        Option(key) map( _.toString) getOrElse null
      }
      else {
        TypeConverter.keyToValue(key,schema,keyColumn)
      }
    }
  }

  val extractArray: (Any => Any,Any) => Array[Any] = (converter,value) => {
    import collection.JavaConverters._

    value match {
      // Only Java lists are accepted; each element is passed through the converter.
      case list: java.util.List[_] => list.asScala.map(converter(_)).toArray
      case list => throw new TypeMismatchException(
        s"while converting ArrayType found java type ${value.getClass.toString}")
    }
  }

  val aeroJoinStructConverter: (Array[(String,Any => Any)],java.util.Map[Any,Any]) =>
    Row = (valueConvertorTuple,map) => {
      if (map != null) {
        // Fields follow the order of valueConvertorTuple; a name absent from the map hands null to
        // its converter.
        Row.fromSeq(valueConvertorTuple.map {
          case ((name, conv)) => {
            conv(map.get(name))
          }
        })
      }
      else null
  }
}
