package com.aerospike.spark.converters

import java.sql.{Date, Timestamp}
import java.time.{Instant, LocalDate, LocalDateTime, ZoneId}

import scala.collection.JavaConverters._

import com.aerospike.client.Value
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.util.{ArrayBasedMapData, DateTimeUtils, GenericArrayData}
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String

/**
 * Aerospike values to Spark's internal values and back. Dates and timestamps are held in
 * Aerospike as integer epoch milliseconds, on write, read and filter alike.
 */
object TypeConverter {

  class TypeMismatchException(message: String) extends Exception(message)

  /** A Spark filter value, a date or a timestamp (epoch milliseconds) as a long. */
  def convertToLong(value: Any): Long = value match {
    case d: Date => d.getTime
    case t: Timestamp => t.getTime
    case d: LocalDate => Date.valueOf(d).getTime
    case t: LocalDateTime => Timestamp.valueOf(t).getTime
    case i: Instant => i.toEpochMilli
    case n: Number => n.longValue()
    case s: String => s.trim.toLong
    case other => throw new TypeMismatchException(s"can't convert $other to a long")
  }

  def convertJavaListToScalaList[T](list: java.util.List[T]): List[T] = list.asScala.toList

  /**
   * The record's user key as the key column's value, or null when the key was not stored or the
   * column is not in the schema.
   */
  def keyToValue(key: Any, schema: StructType, keyColumn: String): Any = {
    val raw = key match {
      case v: Value => v.getObject
      case other => other
    }
    if (raw == null || !schema.fieldNames.contains(keyColumn)) null
    else binToValue(schema(keyColumn).dataType, (keyColumn, raw), flexible = true)
  }

  /** The Spark field a bin value suggests, when the schema is inferred. */
  def valueToSchema(bin: (String, Any)): StructField = StructField(bin._1, typeOf(bin._2), nullable = true)

  private def typeOf(value: Any): DataType = value match {
    case _: java.lang.Long | _: java.lang.Integer | _: java.lang.Short | _: java.lang.Byte => LongType
    case _: java.lang.Double | _: java.lang.Float => DoubleType
    case _: java.lang.Boolean => BooleanType
    case _: Array[Byte] => BinaryType
    case _: Value.GeoJSONValue => GeoJSONType
    case list: java.util.List[_] =>
      ArrayType(list.asScala.find(_ != null).map(typeOf).getOrElse(StringType), containsNull = true)
    case map: java.util.Map[_, _] =>
      val entry = map.asScala.find(_._2 != null)
      MapType(entry.map(e => typeOf(e._1)).getOrElse(StringType),
        entry.map(e => typeOf(e._2)).getOrElse(StringType), valueContainsNull = true)
    case _ => StringType
  }

  /** An inferred field as Spark can hold it: GeoJSON bins are read as strings. */
  def toSparkField(field: StructField): StructField = field.copy(dataType = sparkType(field.dataType))

  private def sparkType(dataType: DataType): DataType = dataType match {
    case GeoJSONType => StringType
    case ArrayType(element, nulls) => ArrayType(sparkType(element), nulls)
    case MapType(k, v, nulls) => MapType(sparkType(k), sparkType(v), nulls)
    case other => other
  }

  /**
   * A bin value as Spark's internal value for dataType. A value that does not fit the type is
   * null with a flexible schema, and a TypeMismatchException otherwise.
   */
  def binToValue(dataType: DataType, bin: (String, Any), flexible: Boolean): Any = {
    val (name, value) = bin
    if (value == null) null
    else try convert(dataType, value) catch {
      case _: ClassCastException | _: MatchError | _: NumberFormatException | _: TypeMismatchException if flexible => null
      case e @ (_: ClassCastException | _: MatchError | _: NumberFormatException) =>
        throw new TypeMismatchException(s"bin $name: ${value.getClass.getName} value $value does not fit $dataType (${e.getMessage})")
    }
  }

  private def convert(dataType: DataType, value: Any): Any = (dataType, value) match {
    case (_, null) => null
    case (StringType | GeoJSONType, v: Value.GeoJSONValue) => UTF8String.fromString(v.getObject.toString)
    case (StringType | GeoJSONType, v: String) => UTF8String.fromString(v)
    case (LongType, n: Number) => n.longValue()
    case (IntegerType, n: Number) => n.intValue()
    case (ShortType, n: Number) => n.shortValue()
    case (ByteType, n: Number) => n.byteValue()
    case (DoubleType, n: Number) => n.doubleValue()
    case (FloatType, n: Number) => n.floatValue()
    case (d: DecimalType, n: Number) => Decimal(new java.math.BigDecimal(n.toString), d.precision, d.scale)
    case (BooleanType, b: java.lang.Boolean) => b.booleanValue()
    case (BinaryType, b: Array[Byte]) => b
    case (DateType, n: Number) =>
      DateTimeUtils.fromJavaDate(new Date(n.longValue()))
    case (TimestampType, n: Number) => DateTimeUtils.fromJavaTimestamp(new Timestamp(n.longValue()))
    case (ArrayType(element, _), list: java.util.List[_]) =>
      new GenericArrayData(list.asScala.map(convert(element, _)).toArray)
    case (MapType(keyType, valueType, _), map: java.util.Map[_, _]) =>
      val entries = map.asScala.toSeq
      ArrayBasedMapData(entries.map(e => convert(keyType, e._1)).toArray, entries.map(e => convert(valueType, e._2)).toArray)
    case (struct: StructType, map: java.util.Map[_, _]) =>
      InternalRow.fromSeq(struct.fields.map(f => convert(f.dataType, map.get(f.name))))
    case _ => throw new TypeMismatchException(s"${value.getClass.getName} value $value does not fit $dataType")
  }
}
