/*
 * Converts one InternalRow cell into an Aerospike Value, and recurses through toJava for nested
 * arrays, maps and structs. Null cells and null elements stay null, and a type with no case passes
 * through unchanged.
 */
package com.aerospike.spark.catalyst

import scala.collection.JavaConverters._

import com.aerospike.client.Value

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.util.{ArrayData, DateTimeUtils, MapData}
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String

/**
 * Spark's internal values as the values an Aerospike Bin takes: integers as longs, dates and
 * timestamps as epoch milliseconds, arrays as lists, maps and structs as maps.
 */
object JavaConverter {

  def convertRowValue(row: InternalRow, index: Int, dataType: DataType): Value =
    if (row.isNullAt(index)) Value.getAsNull else Value.get(toJava(row.get(index, dataType), dataType))

  def toJava(value: Any, dataType: DataType): Any = (dataType, value) match {
    case (_, null) => null
    case (StringType, s: UTF8String) => s.toString
    case (ByteType | ShortType | IntegerType | LongType, n: Number) => n.longValue()
    case (FloatType | DoubleType, n: Number) => n.doubleValue()
    case (_: DecimalType, d: Decimal) => d.toDouble
    // Spark keeps dates as day counts and timestamps as microseconds; both become milliseconds,
    // e.g. 1_500_000 micros give 1500.
    case (DateType, days: Int) => DateTimeUtils.toJavaDate(days).getTime
    case (TimestampType, micros: Long) => DateTimeUtils.toJavaTimestamp(micros).getTime
    case (ArrayType(element, _), array: ArrayData) =>
      new java.util.ArrayList[Any](array.toSeq[Any](element).map(toJava(_, element)).asJava)
    case (MapType(keyType, valueType, _), map: MapData) =>
      val keys = map.keyArray().toSeq[Any](keyType).map(toJava(_, keyType))
      val values = map.valueArray().toSeq[Any](valueType).map(toJava(_, valueType))
      // If two keys convert to the same Java value, toMap keeps only one of them.
      new java.util.HashMap[Any, Any](keys.zip(values).toMap.asJava)
    case (struct: StructType, row: InternalRow) =>
      // Fields are read by position in the row; a null field becomes an entry with a null value.
      new java.util.HashMap[Any, Any](struct.fields.zipWithIndex
        .map { case (f, i) => f.name -> (if (row.isNullAt(i)) null else toJava(row.get(i, f.dataType), f.dataType)) }
        .toMap[Any, Any].asJava)
    case (_, other) => other
  }
}
