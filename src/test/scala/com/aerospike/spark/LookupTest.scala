/*
 * Checks aerolookup, which reads the records whose keys come from a DataFrame column and gives
 * them as rows of a requested schema, both directly and through PythonUtil's variant taking the
 * schema as JSON. It also checks that PythonUtil.sindexList finds a created index and gives
 * nothing with no active session, and that UdfRegistrator registers and drops AS_ListContains.
 */
package com.aerospike.spark

import java.sql.{Date, Timestamp}

import scala.collection.JavaConverters._

import com.aerospike.client.{Bin, Key, Value}
import com.aerospike.client.policy.WritePolicy
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.expression.UdfRegistrator
import org.apache.spark.sql.types._
import org.junit.Assert._
import org.junit.Test

class LookupTest {
  import TestSupport.spark

  @Test def aerolookupByKey(): Unit = {
    val policy = new WritePolicy()
    // sendKey stores the user key with the record, so a read can fill __key.
    policy.sendKey = true
    val client = AerospikeConnection.getClient(TestSupport.config())
    for (i <- 1 to 2) client.put(policy, new Key("test", "l_look", Value.get(s"k$i")), new Bin("name", s"n$i"),
      new Bin("age", i), new Bin("tags", List(1L, 2L).asJava),
      new Bin("addr", Map("city" -> s"c$i", "zip" -> List(10L).asJava).asJava))
    // The key "none" has no record, so it adds no row to either result.
    val keys = spark.createDataFrame(spark.sparkContext.parallelize(Seq(Row("k1"), Row("k2"), Row("none"))),
      StructType.fromDDL("id STRING"))
    // Narrower types than were stored: the long bins come back as INT and SHORT, and the map bin
    // as a struct.
    val schema = StructType.fromDDL(
      "__key STRING, name STRING, age INT, tags ARRAY<INT>, addr STRUCT<city: STRING, zip: ARRAY<SHORT>>")
    val expected = Set(Row("k1", "n1", 1, Seq(1, 2), Row("c1", Seq(10.toShort))),
      Row("k2", "n2", 2, Seq(1, 2), Row("c2", Seq(10.toShort))))
    assertEquals(expected, aerolookup(keys, "id", "l_look", schema, "test").collect().toSet)
    assertEquals(expected, PythonUtil.aerolookup(keys, "id", "l_look", schema.json, "test").collect().toSet)
    // A schema without the key column gives the bins alone.
    assertEquals(Set(Row("n1"), Row("n2")),
      aerolookup(keys, "id", "l_look", StructType.fromDDL("name STRING"), "test").collect().toSet)

    // Dates and timestamps held as epoch milliseconds, and a double as a decimal, come back as a read gives them.
    val day = Date.valueOf("2024-05-01")
    // Both bins hold the same epoch-millisecond long; amount is stored as a plain double.
    client.put(policy, new Key("test", "l_dates", "k1"), new Bin("day", day.getTime), new Bin("at", day.getTime),
      new Bin("amount", 12.5))
    val dated = StructType.fromDDL("__key STRING, day DATE, at TIMESTAMP, amount DECIMAL(10,2)")
    // DECIMAL(10,2) turns 12.5 into 12.50; only k1 was written to l_dates, so k2 and none give no
    // rows.
    val expectedDated = Seq(Row("k1", day, new Timestamp(day.getTime), new java.math.BigDecimal("12.50")))
    assertEquals(expectedDated, aerolookup(keys, "id", "l_dates", dated, "test").collect().toSeq)
    assertEquals(expectedDated, PythonUtil.aerolookup(keys, "id", "l_dates", dated.json, "test").collect().toSeq)
  }

  @Test def sindexListOfSessionNamespace(): Unit = {
    SparkSession.setActiveSession(spark)
    TestSupport.server.createIndex("test", "l_idx", "l_age_idx", "age", numeric = true)
    assertTrue(PythonUtil.sindexList("test").asScala.exists(_.contains("l_age_idx")))
    // Without an active session the list is empty; the finally restores the session for later
    // tests on this thread.
    SparkSession.clearActiveSession()
    try assertTrue(PythonUtil.sindexList("test").isEmpty)
    finally SparkSession.setActiveSession(spark)
  }

  @Test def listContainsUdf(): Unit = {
    UdfRegistrator.registerAll(spark)
    // The UDF answers for both integer and string arrays: 2 is in the list, 4 is not.
    assertEquals(Row(true, false, true),
      spark.sql("select AS_ListContains(array(1, 2, 3), 2), AS_ListContains(array(1, 2, 3), 4), " +
        "AS_ListContains(array('a', 'b'), 'b')").head())
    UdfRegistrator.dropAll(spark)
    // After dropAll analysis of the query must fail; fail raises an AssertionError, which the
    // AnalysisException case does not catch.
    try { spark.sql("select AS_ListContains(array(1), 1)"); fail("still registered") }
    catch { case e: org.apache.spark.sql.AnalysisException => }
  }
}
