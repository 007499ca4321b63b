/*
 * Checks TypeConverter and JavaConverter, the connector's conversions between Spark's internal
 * values and Aerospike bin values, in both directions. Each value of a type table is turned into a
 * bin value, read back with binToValue and turned into a bin value again, and both results must
 * equal the expected bin value. Other tests cover bins that do not fit the schema, GeoJSON, key
 * conversion and the inferred field types that toSparkField maps into Spark types.
 */
package com.aerospike.spark.converters

import java.sql.Date
import java.util.{Arrays, Objects}

import com.aerospike.client.Value
import com.aerospike.spark.catalyst.JavaConverter
import com.aerospike.spark.converters.TypeConverter._
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.util.{ArrayBasedMapData, DateTimeUtils, GenericArrayData}
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String
import org.junit.Assert._
import org.junit.Test

class TypeConverterTest {
  /**
   * Puts the value in a one-column InternalRow, converts column 0 to an Aerospike Value and takes
   * its plain Java object.
   */
  private def toBin(v: Any, dt: DataType) = JavaConverter.convertRowValue(InternalRow(v), 0, dt).getObject
  private def utf(s: String) = UTF8String.fromString(s)
  private def map(kv: (Any, Any)*) = { val m = new java.util.HashMap[Any, Any](); kv.foreach(e => m.put(e._1, e._2)); m }

  @Test def sparkValuesRoundTripThroughBins(): Unit = {
    val day = Date.valueOf("2024-03-05")
    // (type, Spark's internal value, the bin value: integers as longs, dates and timestamps as epoch ms)
    Seq[(DataType, Any, Any)]((LongType, 7L, 7L), (IntegerType, 7, 7L), (DoubleType, 1.5, 1.5), (FloatType, 1.5f, 1.5),
      (StringType, utf("x"), "x"), (BooleanType, true, true), (BinaryType, Array[Byte](1, 2), Array[Byte](1, 2)),
      (DateType, DateTimeUtils.fromJavaDate(day), day.getTime), (TimestampType, 1500000L, 1500L),
      (ArrayType(LongType), new GenericArrayData(Array[Any](1L, 2L)), Arrays.asList(1L, 2L)),
      (MapType(StringType, LongType), ArrayBasedMapData(Array[Any](utf("k")), Array[Any](1L)), map("k" -> 1L)),
      (StructType(Seq(StructField("a", LongType), StructField("b", StringType))), InternalRow(1L, utf("z")), map("a" -> 1L, "b" -> "z"))
    ).foreach { case (dt, spark, bin) =>
      // deepEquals compares byte arrays by content.
      assertTrue(s"$dt to bin", Objects.deepEquals(bin, toBin(spark, dt)))
      val back = binToValue(dt, ("b", bin), flexible = false)
      assertTrue(s"$dt from bin", Objects.deepEquals(bin, toBin(back, dt)))
      // Nested types are compared only through their bin form.
      if (!dt.isInstanceOf[ArrayType] && !dt.isInstanceOf[MapType] && !dt.isInstanceOf[StructType])
        assertTrue(s"$dt value", Objects.deepEquals(spark, back))
    }
    assertEquals(Value.getAsNull, JavaConverter.convertRowValue(InternalRow(null), 0, LongType))
  }

  @Test def binsThatDoNotFitAndGeoJson(): Unit = {
    // A string bin under a long field becomes null when flexible and throws when not.
    assertNull(binToValue(LongType, ("b", "abc"), flexible = true))
    assertThrows(classOf[TypeMismatchException], () => binToValue(LongType, ("b", "abc"), flexible = false))
    val geo = Value.getAsGeoJSON("""{"type":"Point","coordinates":[1,2]}""")
    // A GeoJSON bin read as a string column gives the text of the GeoJSON value.
    assertEquals(utf(geo.toString), binToValue(StringType, ("g", geo), flexible = false))

    val key = StructType(Seq(StructField("__key", IntegerType)))
    // The key is converted to the type of the __key field, so a long key becomes an Int; with no
    // such field it is null.
    assertEquals(5, keyToValue(Value.get(5L), key, "__key"))
    assertNull(keyToValue(Value.get(5L), StructType(Nil), "__key"))
  }

  @Test def schemaInference(): Unit = {
    // Each row: a bin value, the field type inferred from it and the Spark type toSparkField
    // gives; GeoJSON becomes StringType, a null list element is skipped and the map entry with a
    // null value does not decide the key or value type.
    Seq[(Any, DataType, DataType)]((Integer.valueOf(1), LongType, LongType), (2.5f, DoubleType, DoubleType),
      (true, BooleanType, BooleanType), (Array[Byte](1), BinaryType, BinaryType), ("s", StringType, StringType),
      (Value.getAsGeoJSON("{}"), GeoJSONType, StringType),
      (Arrays.asList(null, Value.getAsGeoJSON("{}")), ArrayType(GeoJSONType), ArrayType(StringType)),
      (map("k" -> null, 1L -> 2.0), MapType(LongType, DoubleType), MapType(LongType, DoubleType))
    ).foreach { case (v, inferred, spark) =>
      val f = valueToSchema("b" -> v)
      assertEquals(v.toString, StructField("b", inferred), f)
      assertEquals(v.toString, StructField("b", spark), toSparkField(f))
    }
  }
}
