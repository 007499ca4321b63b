/*
 * Writes DataFrames through format("aerospike") and checks the stored records with the Aerospike
 * client. The write helper appends by the id column unless an option overrides it, and failure
 * returns the text of the expected exception so messages can be checked. The tests cover bin types
 * and nested or digest keys, null columns with and without partial update, write modes, TTL and
 * generation, option precedence over session settings, overwrite, buffered batch writes, a
 * streaming sink and refused input.
 */
package com.aerospike.spark

import java.sql.{Date, Timestamp}
import java.nio.file.Files

import scala.collection.JavaConverters._

import com.aerospike.client.{Bin, Key, Record, Value}
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.execution.streaming.MemoryStream
import org.apache.spark.sql.types._
import org.junit.Assert._
import org.junit.Test

class WriteTest {
  import TestSupport.spark

  /**
   * A def, so every call takes the current client from AerospikeConnection's cache.
   */
  private def client = AerospikeConnection.getClient(TestSupport.config())
  private def get(set: String, k: Any): Record = client.get(null, new Key("test", set, Value.get(k)))
  private def put(set: String, k: Any, bins: (String, Any)*): Unit =
    // Value.get picks the Aerospike value type from the runtime type of each key and bin value.
    client.put(null, new Key("test", set, Value.get(k)), bins.map(b => new Bin(b._1, Value.get(b._2))): _*)

  private def df(schema: String, rows: Row*): DataFrame =
    // Two RDD partitions, so a write with several rows runs more than one task.
    spark.createDataFrame(spark.sparkContext.parallelize(rows, 2), StructType.fromDDL(schema))

  private def write(data: DataFrame, set: String, opts: (String, String)*): Unit =
    data.write.format("aerospike").mode("append").option("aerospike.set", set)
      .options((Map("aerospike.updateByKey" -> "id") ++ opts).filter(_._2 != null)).save()

  private def failure(body: => Unit): String =
    // fail raises an AssertionError, which is not an Exception and so escapes the catch; the
    // result joins the message with its cause for matching.
    try { body; fail("expected a failure"); "" } catch { case e: Exception => e.toString + e.getCause }

  @Test def appendByKeyNestedAndDigest(): Unit = {
    val date = Date.valueOf("2024-03-01")
    val ts = Timestamp.valueOf("2024-03-01 10:20:30.456")
    write(df("id STRING, i INT, l LONG, sh SHORT, by BYTE, f FLOAT, d DOUBLE, dec DECIMAL(10,2), " +
      "bo BOOLEAN, bi BINARY, dt DATE, ts TIMESTAMP, arr ARRAY<INT>, m MAP<STRING,INT>, st STRUCT<x: INT, y: STRING>, n STRING",
      Row("k1", 1, 2L, 3.toShort, 4.toByte, 1.5f, 2.5, new java.math.BigDecimal("3.25"), true, Array[Byte](1, 2),
        date, ts, Seq(1, 2), Map("a" -> 1), Row(7, "s"), null)), "w_types")
    val bins = get("w_types", "k1").bins.asScala
    // Integer types are stored as longs, float and decimal as doubles, dates and timestamps as
    // epoch milliseconds, and a struct as a map; the null n column stores no bin.
    assertEquals(Map("id" -> "k1", "i" -> 1L, "l" -> 2L, "sh" -> 3L, "by" -> 4L, "f" -> 1.5, "d" -> 2.5, "dec" -> 3.25,
      "bo" -> true, "dt" -> date.getTime, "ts" -> ts.getTime, "arr" -> List(1L, 2L).asJava,
      "m" -> Map("a" -> 1L).asJava, "st" -> Map("x" -> 7L, "y" -> "s").asJava), bins - "bi")
    // The byte array is checked apart because arrays compare by reference inside a map.
    assertArrayEquals(Array[Byte](1, 2), bins("bi").asInstanceOf[Array[Byte]])
    val back = spark.read.format("aerospike").schema("__key STRING, i INT, dt DATE, ts TIMESTAMP")
      .option("aerospike.set", "w_types").load()
    // Reading the millisecond bins back through DATE and TIMESTAMP gives the written values.
    assertEquals(Seq(Row("k1", 1, date, ts)), back.collect().toSeq)

    // The key comes from the nested field a.b, so the record's key is "nk".
    write(df("a STRUCT<b: STRING>, v INT", Row(Row("nk"), 5)), "w_nested", "aerospike.updateByKey" -> "a.b")
    assertEquals(5L, get("w_nested", "nk").getLong("v"))
    // A nested date or timestamp key is sent as a top-level one is: epoch milliseconds.
    write(df("a STRUCT<b: DATE>, v INT", Row(Row(date), 8)), "w_nested", "aerospike.updateByKey" -> "a.b")
    assertEquals(8L, get("w_nested", date.getTime).getLong("v"))
    write(df("a STRUCT<b: TIMESTAMP>, v INT", Row(Row(ts), 9)), "w_nested", "aerospike.updateByKey" -> "a.b")
    assertEquals(9L, get("w_nested", ts.getTime).getLong("v"))

    // The digest of key "dk" in set w_digest; writing by it updates the record that key "dk"
    // names.
    val digest = Key.computeDigest("w_digest", Value.get("dk"))
    write(df("dig BINARY, v INT", Row(digest, 6)), "w_digest", "aerospike.updateByKey" -> null, "aerospike.updateByDigest" -> "dig")
    assertEquals(6L, get("w_digest", "dk").getLong("v"))
  }

  @Test def nullColumnSentOrLeftOut(): Unit = {
    put("w_null", "a", "n" -> "x", "v" -> 0)
    put("w_null", "b", "n" -> "x", "v" -> 0)
    write(df("id STRING, n STRING, v INT", Row("a", null, 1)), "w_null")
    // Without partialUpdate the null is sent and removes bin n; with it the null column is left
    // out and "x" stays.
    write(df("id STRING, n STRING, v INT", Row("b", null, 1)), "w_null", "aerospike.partialUpdate" -> "true")
    assertNull(get("w_null", "a").bins.get("n"))
    assertEquals("x", get("w_null", "b").getString("n"))
  }

  @Test def writeModesTtlAndGeneration(): Unit = {
    val row = df("id STRING, v INT", Row("e", 1))
    val missing = df("id STRING, v INT", Row("m", 1))
    for ((mode, keepsOld, createsMissing) <- Seq(("update", true, true), ("update_only", true, false),
      ("replace", false, true), ("replace_only", false, false))) {
      val set = "w_mode_" + mode
      put(set, "e", "old" -> 1)
      write(row, set, "aerospike.write.mode" -> mode)
      // The old bin is expected only for the update modes; replace modes drop it.
      assertEquals(mode, Map("old" -> 1L, "id" -> "e", "v" -> 1L).filterKeys(_ != "old" || keepsOld), get(set, "e").bins.asScala)
      if (createsMissing) write(missing, set, "aerospike.write.mode" -> mode)
      else assertTrue(mode, failure(write(missing, set, "aerospike.write.mode" -> mode)).contains(s"$set:m:"))
      assertEquals(mode, createsMissing, get(set, "m") != null)
    }
    put("w_mode_create", "e", "old" -> 1)
    assertTrue(failure(write(row, "w_mode_create", "aerospike.write.mode" -> "create_only")).contains("w_mode_create:e:"))
    write(missing, "w_mode_create", "aerospike.write.mode" -> "create_only")
    assertEquals(1L, get("w_mode_create", "m").getLong("v"))

    write(df("id STRING, v INT, __ttl INT", Row("t", 1, 1000)), "w_ttl")
    val ttl = get("w_ttl", "t").getTimeToLive
    // TTL 1000 was written; a little may elapse before the read, hence the lower bound of 990.
    assertTrue(s"ttl $ttl", ttl > 990 && ttl <= 1000)

    put("w_gen", "g", "v" -> 0)
    // Two puts leave the record at generation 2, so expecting generation 1 fails and expecting 2
    // succeeds.
    put("w_gen", "g", "v" -> 0)
    val gen = Seq("aerospike.generationPolicy" -> "EXPECT_GEN_EQUAL")
    assertTrue(failure(write(df("id STRING, v INT, __generation INT", Row("g", 1, 1)), "w_gen", gen: _*)).contains("Generation error"))
    write(df("id STRING, v INT, __generation INT", Row("g", 2, 2)), "w_gen", gen: _*)
    assertEquals(2L, get("w_gen", "g").getLong("v"))
  }

  @Test def writeOptionWinsOverSessionSetting(): Unit = {
    spark.conf.set("aerospike.updateByKey", "other")
    // The write helper passes updateByKey id, and this test shows it wins over the session's
    // "other".
    try write(df("id STRING, v INT", Row("o", 1)), "w_session")
    finally spark.conf.unset("aerospike.updateByKey")
    assertEquals(1L, get("w_session", "o").getLong("v"))
  }

  @Test def overwriteTruncatesWriteSet(): Unit = {
    put("w_over", "old", "v" -> 1)
    df("id STRING, v INT", Row("new", 2)).write.format("aerospike").mode("overwrite")
      .option("aerospike.set", "w_over").option("aerospike.updateByKey", "id").save()
    // Overwrite removes records already in the set before writing.
    assertNull(get("w_over", "old"))
    assertEquals(2L, get("w_over", "new").getLong("v"))
  }

  @Test def bufferedWriteGoesThroughBatchOperate(): Unit = {
    val buffered = Seq("aerospike.write.buffered" -> "true", "aerospike.write.batchsize" -> "2")
    // Batch size 2 sends the 5 rows in several batches.
    write(df("id STRING, v INT", (1 to 5).map(i => Row(s"b$i", i)): _*), "w_buf", buffered: _*)
    assertEquals((1 to 5).map(_.toLong), (1 to 5).map(i => get("w_buf", s"b$i").getLong("v")))
    val message = failure(write(df("id STRING, v INT", Row("b3", 0)), "w_buf",
      buffered :+ ("aerospike.write.mode" -> "create_only"): _*))
    // A refused record in a batch fails the write with a message naming its key.
    assertTrue(message, message.contains("batch write refused") && message.contains("b3"))
  }

  @Test def streamingWriteLandsEveryMicroBatch(): Unit = {
    val session = spark
    // MemoryStream needs an implicit SQLContext.
    implicit val sqlContext = session.sqlContext
    import session.implicits._
    val input = MemoryStream[(String, Int)]
    val query = input.toDF().toDF("id", "v").writeStream.format("aerospike")
      .option("checkpointLocation", Files.createTempDirectory("ckpt").toString)
      .option("aerospike.set", "w_stream").option("aerospike.updateByKey", "id").start()
    try {
      input.addData(("s1", 1), ("s2", 2))
      // Blocks until the micro-batch is processed, so the second batch is a separate write.
      query.processAllAvailable()
      input.addData(("s3", 3))
      query.processAllAvailable()
    } finally query.stop()
    assertEquals(Seq(1L, 2L, 3L), Seq("s1", "s2", "s3").map(get("w_stream", _).getLong("v")))
  }

  @Test def badInputIsRefused(): Unit = {
    val data = df("id STRING, dig BINARY", Row("x", Array[Byte](1)))
    // With neither updateByKey nor updateByDigest there is no way to key the records, and the
    // error names UpdateByDigest.
    assertTrue(failure(write(data, "w_bad", "aerospike.updateByKey" -> null)).contains("UpdateByDigest"))
    // A key column together with a one-byte digest column is refused as well.
    assertTrue(failure(write(data, "w_bad", "aerospike.updateByDigest" -> "dig")).contains("UpdateByDigest"))
    // No aerospike.set is given, and the error mentions the write set.
    assertTrue(failure(data.write.format("aerospike").mode("append").option("aerospike.updateByKey", "id").save())
      .contains("writeset"))
  }
}
