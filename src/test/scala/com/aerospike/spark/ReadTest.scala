/*
 * Runs read jobs of format("aerospike") against the shared local server, each on its own set of
 * records. The tests cover schema inference and user schemas, filters pushed to the server, reads
 * by key look-up, secondary index queries, user pushdown expressions and session settings. Two
 * helpers go below Spark: getPartitions gives the planned splits, and readSplits builds an
 * AerospikeBatchReader with filters and reads each split through its reader factory, so the rows
 * each split returns can be checked before Spark applies its own filters.
 */
package com.aerospike.spark

import scala.collection.JavaConverters._

import com.aerospike.client.{Bin, Key}
import com.aerospike.client.policy.WritePolicy
import com.aerospike.client.query.Statement
import com.aerospike.spark.TestSupport._
import com.aerospike.spark.query.sindex.CustomSIndexFilterProvider
import com.aerospike.spark.sql.sources.v2.{AerospikeBatchReader, AerospikePartitionScan}
import com.aerospike.spark.utility.AerospikePartitionUtilities._
import org.apache.spark.sql.sources.{EqualTo, Filter, In, Or}
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
import org.junit.Assert._
import org.junit.Test

/** The read jobs of format("aerospike"), each on a set of its own. */
class ReadTest {
  /**
   * Lazy and cached by AerospikeConnection, so the tests share one client.
   */
  private lazy val client = AerospikeConnection.getClient(config())

  /** Records 1..20: name "n<i>", age 5*i, score i/2.0, and opt only on even i. */
  private def put(set: String, sendKey: Boolean = true): Unit = {
    // With sendKey off the user key is not stored, which the look-up tests need.
    val wp = new WritePolicy(); wp.sendKey = sendKey
    for (i <- 1 to 20) {
      // For i = 4 this gives name n4, age 20, score 2.0 and opt o4; odd i have no opt bin.
      val bins = Seq(new Bin("name", s"n$i"), new Bin("age", 5L * i), new Bin("score", i / 2.0)) ++
        (if (i % 2 == 0) Seq(new Bin("opt", s"o$i")) else Nil)
      client.put(wp, new Key("test", set, i.toLong), bins: _*)
    }
  }

  /**
   * keyType long makes __key a LongType column; options given later override these two.
   */
  private def read(set: String, options: (String, String)*): DataFrame =
    spark.read.format("aerospike").option("aerospike.set", set).option("aerospike.keyType", "long")
      .options(options.toMap).load()

  private def ids(df: DataFrame): Seq[Long] = df.select("__key").collect().map(_.getLong(0)).sorted.toSeq

  @Test def loadWithInferredAndUserSchema(): Unit = {
    put("schema")
    val df = read("schema", "aerospike.keyType" -> "long")
    // The five metadata columns come first and in this order; bin columns follow in no fixed
    // order, so they are compared as a set.
    assertEquals(Seq("__key", "__digest", "__expiry", "__generation", "__ttl"), df.schema.fieldNames.take(5).toSeq)
    assertEquals(Set("name", "age", "score", "opt"), df.schema.fieldNames.drop(5).toSet)
    assertEquals(LongType, df.schema("__key").dataType)
    assertEquals(BinaryType, df.schema("__digest").dataType)
    val r = df.where("name = 'n4'").select("__key", "age", "score", "opt", "__generation").head()
    // Generation is 1 because each record was written once.
    assertEquals(Row(4L, 20L, 2.0, "o4", 1), r)
    assertEquals(20, df.count())
    // A string digest is the 20-byte record digest as 40 lowercase hex characters.
    val hex = read("schema", "aerospike.digestType" -> "string").select("__digest").head().getString(0)
    assertTrue(hex, hex.matches("[0-9a-f]{40}"))

    // name is declared as a long though it holds strings.
    val user = StructType(Seq(StructField("__key", LongType), StructField("name", LongType), StructField("age", LongType)))
    val flex = spark.read.format("aerospike").schema(user).option("aerospike.set", "schema").load()
    assertEquals(user, flex.schema)
    // The schema is flexible by default, so the bin that does not fit comes back as null; age 15
    // is record 3.
    val rows = flex.where("age = 15").collect()
    assertEquals(Seq(Row(3L, null, 15L)), rows.toSeq)
    val strict = spark.read.format("aerospike").schema(user).option("aerospike.set", "schema")
      .option("aerospike.schema.flexible", "false").load()
    val e = assertThrows(classOf[Exception], () => strict.collect())
    // Spark wraps task failures, so the test walks the cause chain for TypeConverter's mismatch
    // exception.
    assertTrue(e.toString, Iterator.iterate[Throwable](e)(_.getCause).takeWhile(_ != null)
      .exists(_.isInstanceOf[converters.TypeConverter.TypeMismatchException]))
  }

  @Test def filtersPushedOnPartitionedScan(): Unit = {
    put("filters")
    val df = read("filters")
    // Each filter with the sorted keys it must select; for example age > 90 matches ages 95 and
    // 100, keys 19 and 20, and the null inside isin matches nothing.
    val cases = Seq[(org.apache.spark.sql.Column, Seq[Long])](
      (col("age") === 25) -> Seq(5),
      (col("age") > 90) -> Seq(19, 20),
      (col("score") <= 1.0) -> Seq(1, 2),
      col("age").isin(10, 15, null) -> Seq(2, 3),
      col("name").startsWith("n1") -> (Seq(1L) ++ (10L to 19L)),
      col("name").endsWith("7") -> Seq(7, 17),
      col("name").contains("2") -> Seq(2, 12, 20),
      (col("opt").isNull && col("age") < 20) -> Seq(1, 3),
      col("opt").isNotNull.and(col("age") >= 90) -> Seq(18, 20),
      (col("age") === 5 || col("name") === "n9") -> Seq(1, 9),
      not(col("age") < 95) -> Seq(19, 20))
    for ((c, expected) <- cases) assertEquals(c.toString, expected, ids(df.where(c)))
    // An Or with a side that makes no expression (a decimal column) must not be pushed as the other side alone.
    val dec = StructType(Seq(StructField("__key", LongType), StructField("age", LongType), StructField("score", DecimalType(10, 2))))
    val orDec = spark.read.format("aerospike").schema(dec).option("aerospike.set", "filters").load()
      .where(col("age") === 5 || col("score") === lit(new java.math.BigDecimal("1.5")).cast(DecimalType(10, 2)))
    // Record 1 matches age and record 3 has score 1.5; pushing only the age side would lose record
    // 3.
    assertEquals(Seq(1L, 3L), ids(orDec))
    val buckets = read("filters", "aerospike.bucket.size" -> "3").where(col("age") > 20)
    // The session's partition factor 2 gives 4 ranges, and bucket size 3 splits each into 3,
    // giving 12 partitions; age above 20 keeps keys 5 to 20.
    assertEquals(12, buckets.rdd.getNumPartitions)
    assertEquals((5L to 20L).toSeq, ids(buckets))
  }

  @Test def keyFilterReadsByLookUp(): Unit = {
    // Stored without their keys: a scan gives them a null key, a look-up the key it asked for.
    put("nokey", sendKey = false)
    // A key equality reads by look-up, which returns the asked-for key although none was stored.
    assertEquals(Seq(3L), ids(read("nokey").where(col("__key") === 3L)))
    // Rate limit and retry options still give the same look-up result, and the absent key 99 gives
    // nothing.
    assertEquals(Seq(2L, 7L), ids(read("nokey", "aerospike.ratelimit" -> "100", "aerospike.retry.maxattempts" -> "2")
      .where(col("__key").isin(2L, 7L, 99L))))
    // A key range cannot be looked up; the scan's null keys fail __key > 3, so no row is left.
    assertEquals(Seq.empty, ids(read("nokey").where(col("__key") > 3L)))
  }

  @Test def secondaryIndexQueries(): Unit = {
    put("sindex")
    server.createIndex("test", "sindex", "sindex_age", "age", true)
    server.createIndex("test", "sindex", "sindex_a_grp", "grp", true)
    // Adds a grp bin of 0 or 1 to each record, so the grp index has 10 entries a value and the age
    // index has 1.
    for (i <- 1 to 20) client.put(null, new Key("test", "sindex", i.toLong), new Bin("grp", i % 2))
    val on = Seq("aerospike.sindex.enable" -> "true")
    // Ages 40 and 45 are keys 8 and 9; the name filter has no index and is applied on top of the
    // index query.
    assertEquals(Seq(8L, 9L), ids(read("sindex", on: _*).where(col("age").between(40, 45) && col("name") =!= "x")))
    assertEquals(Seq(4L), ids(read("sindex", on: _*).where(col("grp") === 0 && col("age") === 20)))
    // Of the indexes the filters can use, the one with the fewest entries a value (age, not grp).
    val st = new Statement()
    new CustomSIndexFilterProvider(Seq(EqualTo("grp", 0L), EqualTo("age", 20L)), StructType(Seq(StructField("grp", LongType),
      StructField("age", LongType))), config("aerospike.set" -> "sindex", "aerospike.sindex.enable" -> true), client).setFilter(st)
    assertEquals("sindex_age", st.getIndexName)
    assertEquals(Seq(3L), ids(read("sindex", on :+ ("aerospike.sindex" -> "sindex_age"): _*).where(col("age") === 15)))
    // The JSON side-channel filter asks the named index for ages 50 to 60, keys 10 to 12, without
    // any where clause.
    val json = read("sindex", on ++ Seq("aerospike.sindex" -> "sindex_age",
      "aerospike.sindex.filter" -> """{"name": "age", "begin": 50, "end": 60}"""): _*)
    assertEquals(Seq(10L, 11L, 12L), ids(json))
    val missing = read("sindex", on :+ ("aerospike.sindex" -> "no_such_index"): _*).where(col("age") === 15)
    // The failure comes at collect, when the splits run, not when the DataFrame is built.
    val e = assertThrows(classOf[Exception], () => missing.collect())
    assertTrue(e.toString, e.toString.contains("can't find the specified index"))
    val unnamed = read("sindex", on :+ ("aerospike.sindex.filter" -> """{"name": "age", "begin": 50, "end": 60}"""): _*)
    val noName = assertThrows(classOf[Exception], () => unnamed.collect())
    // A side-channel filter with no index name is refused.
    assertTrue(noName.toString, noName.toString.contains("for side channel filter must be non empty"))
  }

  @Test def equalityOnCollectionColumns(): Unit = {
    val wp = new WritePolicy(); wp.sendKey = true
    for ((k, moons, city) <- Seq((1L, List("moon"), "c1"), (2L, List("phobos", "deimos"), "c2")))
      client.put(wp, new Key("test", "moons", k), new Bin("moons", moons.asJava), new Bin("addr", Map("city" -> city).asJava))
    // Equality with a whole array column selects only the record whose list is exactly ["moon"].
    assertEquals(Seq(1L), ids(read("moons").where(col("moons") === array(lit("moon")))))
    // The stored map bin is read as a struct through the schema, and compared with a struct
    // literal below.
    val addresses = spark.read.format("aerospike").schema("__key LONG, addr STRUCT<city: STRING>")
      .option("aerospike.set", "moons").load()
    assertEquals(Seq(2L), ids(addresses.where(col("addr") === struct(lit("c2").as("city")))))
  }

  @Test(timeout = 120000) def aReadStoppedEarlyLeavesNoScanBehind(): Unit = {
    // Two splits of 10000 records, more than a scan's queue holds.
    for (i <- 1 to 20000) client.put(null, new Key("test", "early", i.toLong), new Bin("n", i.toLong))
    val df = read("early", "aerospike.partition.factor" -> "1")
    // The limit stops reading after 3 rows; the count that follows must still finish within the
    // timeout on the same set.
    assertEquals(3, df.select("n").limit(3).collect().length)
    assertEquals(20000, df.count())
  }

  @Test def userPushdownExpressionLimitsRows(): Unit = {
    put("pushdown")
    import AerospikePushdownExpressions._
    // Keeps ages in [30, 45): 30, 35 and 40, keys 6 to 8.
    val exp = build(and(ge(intBin("age"), `val`(30L)), lt(intBin("age"), `val`(45L))))
    assertEquals(Seq(6L, 7L, 8L), ids(read("pushdown", AerospikeConfig.PushDownExpressions -> exp.getBase64)))
    // The same range written as cond: age >= 30 yields age < 45, else false.
    val byCond = build(cond(ge(intBin("age"), `val`(30L)), lt(intBin("age"), `val`(45L)), `val`(false)))
    assertEquals(Seq(6L, 7L, 8L), ids(read("pushdown", AerospikeConfig.PushDownExpressions -> byCond.getBase64)))
  }

  @Test def tableTakesSessionConf(): Unit = {
    put("session")
    spark.conf.set("aerospike.set", "session")
    spark.conf.set("aerospike.keyType", "long")
    try {
      val df = spark.read.format("aerospike").load()
      assertEquals(LongType, df.schema("__key").dataType)
      assertEquals(20, df.count())
      // An explicit option overrides the session's set; the set "none" holds no records, so the
      // count is 0.
      assertEquals(0, spark.read.format("aerospike").option("aerospike.set", "none").load().count())
    } finally { spark.conf.unset("aerospike.set"); spark.conf.unset("aerospike.keyType") }
  }

  /**
   * The schema readSplits passes: __key as a long first, so getLong(0) reads the key.
   */
  private val keyAge = StructType(Seq(StructField("__key", LongType), StructField("age", LongType)))

  /** The keys the reader factory's splits return, before any filter of Spark's. */
  private def readSplits(conf: AerospikeConfig, filters: Filter*): Seq[Seq[Long]] = {
    // Builds the reader directly, so Spark applies none of the filters; only what the reader
    // pushes to the server narrows the rows.
    val reader = new AerospikeBatchReader(conf, filters.toArray, keyAge)
    val factory = reader.createReaderFactory()
    reader.planInputPartitions().toSeq.map { p =>
      val r = factory.createReader(p)
      // next is called before each get, and reading stops when next returns false.
      Iterator.continually(r).takeWhile(_.next()).map(_.get().getLong(0)).toList
    }
  }

  @Test def partitionsHoldEachKeyOnce(): Unit = {
    val ranges = getPartitions(config("aerospike.partition.factor" -> 2)).map(p => (p.fromAerospikePartitionIndex, p.toAerospikePartitionIndex))
    // Factor 2 divides the 4096 Aerospike partitions into 4 ranges of 1024.
    assertEquals(Seq((0, 1024), (1024, 2048), (2048, 3072), (3072, 4096)), ranges.toSeq)
    assertEquals(256, getPartitions(config()).length)
    put("plan")
    // Factor 1 gives 2 ranges and bucket size 3 splits each into 3, so 6 splits indexed 0 to 5.
    val conf = config("aerospike.set" -> "plan", "aerospike.keyType" -> "long", "aerospike.partition.factor" -> 1, "aerospike.bucket.size" -> 3)
    val splits = getPartitions(conf)
    assertEquals((0 until 6).toSeq, splits.map(_.index).toSeq)
    // The split a key look-up gives a key to is the split whose scan returns its record.
    val byScan = readSplits(conf)
    for ((split, keys) <- splits.zip(byScan))
      assertEquals(keys.sorted, (1L to 20L).filter(k => keyFallsInPartition(new Key("test", "plan", k), split)))
    // Together the splits return all 20 keys, each once.
    assertEquals((1L to 20L).toSeq, byScan.flatten.sorted)
  }

  @Test def choiceOfQuery(): Unit = {
    put("choice", sendKey = false)
    def conf(o: (String, Any)*) = config((Seq("aerospike.set" -> "choice", "aerospike.keyType" -> "long",
      "aerospike.partition.factor" -> 2) ++ o): _*)
    // Index queries are enabled but the named index does not exist, so any query that takes that
    // path fails.
    val noIndex = conf("aerospike.sindex.enable" -> true, "aerospike.sindex" -> "no_such_index")
    // A key filter reads by look-up, even with an index query asked for; a scan would give no key.
    assertEquals(Seq(3L), readSplits(noIndex, EqualTo("__key", 3L)).flatten)
    // The null in the In list is skipped and the two existing keys are looked up.
    assertEquals(Seq(3L, 4L), readSplits(noIndex, In("__key", Array(3L, 4L, null))).flatten.sorted)
    // An Or of key equalities is not read by look-up; the scan returns all 20 records because
    // readSplits applies no filter.
    assertEquals(20, readSplits(conf(), Or(EqualTo("__key", 3L), EqualTo("__key", 4L))).flatten.size)
    // Else an index query when secondary indexes are enabled, else a scan.
    val e = assertThrows(classOf[IllegalArgumentException], () => readSplits(noIndex, EqualTo("age", 15L)))
    assertTrue(e.getMessage, e.getMessage.contains("can't find the specified index"))
    // With no index asked for, the filter is pushed with a scan, which returns only record 3.
    assertEquals(1, readSplits(conf(), EqualTo("age", 15L)).flatten.size)
  }
}
