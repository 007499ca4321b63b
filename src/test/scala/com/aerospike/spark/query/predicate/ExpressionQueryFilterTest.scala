/*
 * Checks which Spark source filters ExpressionQueryFilter.makeExp turns into Aerospike filter
 * expressions for a fixed four-column schema, comparing each result with an expression built by
 * hand. A filter it cannot match exactly, such as one on the decimal column, is dropped. Any And,
 * Or or Not containing such a filter is dropped whole. The remaining filters are ANDed with
 * bin-existence checks last. A partition's digest bucket goes in front, and a configured user
 * expression is used only when no filter converts.
 */
package com.aerospike.spark.query.predicate

import java.sql.Timestamp

import com.aerospike.client.exp.Exp
import com.aerospike.client.exp.Exp._
import com.aerospike.client.query.PartitionFilter
import com.aerospike.spark.AerospikeConfig
import com.aerospike.spark.sql.sources.v2.AerospikePartition
import org.apache.spark.sql.sources._
import org.apache.spark.sql.types._
import org.junit.Assert._
import org.junit.Test

class ExpressionQueryFilterTest {
  private val schema = StructType(Seq(StructField("a", LongType), StructField("s", StringType),
    StructField("t", TimestampType), StructField("d", DecimalType(10, 2))))
  private val bad = EqualTo("d", BigDecimal(1)) // decimal columns have no expression bin type
  private val a1 = EqualTo("a", 1L)
  private val ia = intBin("a")

  /**
   * Builds the filter for one partition spanning ids 0 to 4095. A negative bucket passes -1 as
   * both bucket count and bucket index, meaning no bucketing. Any other value selects one of four
   * buckets, so bucket 1 must add digestModulo(4) == 1.
   */
  private def run(fs: Seq[Filter], bucket: Int = -1, opts: Map[String, Any] = Map()) =
    new ExpressionQueryFilter(AerospikeConfig.newConfig(opts),
      AerospikePartition(0, PartitionFilter.all(), 0, 4095, if (bucket < 0) -1 else 4, bucket), schema).makeExp(fs)

  /**
   * The filter list's text is the assertion message, and a filter that yields nothing fails as
   * None against Some.
   */
  private def check(expected: Exp, fs: Filter*): Unit = assertEquals(fs.toString, Some(build(expected)), run(fs))

  @Test def comparisonsAndNulls(): Unit = {
    check(Exp.eq(ia, `val`(1L)), a1)
    // Null-safe equality adds a bin-existence check, so a missing bin never matches.
    check(and(Exp.eq(ia, `val`(1L)), binExists("a")), EqualNullSafe("a", 1L))
    check(gt(ia, `val`(1L)), GreaterThan("a", 1L))
    check(ge(ia, `val`(1L)), GreaterThanOrEqual("a", 1L))
    check(lt(ia, `val`(1L)), LessThan("a", 1L))
    check(le(ia, `val`(1L)), LessThanOrEqual("a", 1L))
    // A Timestamp is compared as its epoch milliseconds: new Timestamp(1500L) becomes the integer
    // 1500.
    check(Exp.eq(intBin("t"), `val`(1500L)), EqualTo("t", new Timestamp(1500L)))
    check(not(binExists("a")), EqualTo("a", null))
    check(binExists("a"), IsNotNull("a"))
    check(not(binExists("a")), IsNull("a"))
    check(or(Exp.eq(ia, `val`(1L)), Exp.eq(ia, `val`(2L))), In("a", Array(1L, 2L)))
    // A null in the list becomes a not-exists test, ORed with equality on each other value.
    check(or(not(binExists("a")), Exp.eq(ia, `val`(1L))), In("a", Array(1L, null)))
    check(not(binExists("a")), In("a", Array(null)))
  }

  @Test def logicalOperatorsDropWhatTheyCannotMatchExactly(): Unit = {
    val eq1 = Exp.eq(ia, `val`(1L))
    val s = stringBin("s")
    check(and(eq1, Exp.eq(s, `val`("x"))), And(a1, EqualTo("s", "x")))
    check(or(eq1, Exp.eq(s, `val`("x"))), Or(a1, EqualTo("s", "x")))
    check(not(eq1), Not(a1))
    // With a single filter, one unconvertible side leaves nothing at all, even under And.
    for (f <- Seq(And(a1, bad), Or(a1, bad), Or(bad, a1), Not(bad), Not(Or(a1, bad))))
      assertEquals(f.toString, None, run(Seq(f)))
    // EXTENDED alone: case-sensitive like Spark (so a Not stays exact), and the escapes are ERE ones
    check(not(regexCompare("^Ab", 1, s)), Not(StringStartsWith("s", "Ab")))
  }

  @Test def stringPatternsAreEscapedRegexes(): Unit = {
    val s = stringBin("s")
    // Literal text is regex-escaped, so "a.b" becomes ^a\.b and the dot matches only a dot; flag 1
    // is passed each time.
    check(regexCompare("^a\\.b", 1, s), StringStartsWith("s", "a.b"))
    check(regexCompare("x\\$$", 1, s), StringEndsWith("s", "x$"))
    check(regexCompare("\\(y\\)", 1, s), StringContains("s", "(y)"))
    // A string pattern on the long column a cannot convert.
    assertEquals(None, run(Seq(StringStartsWith("a", "1"))))
  }

  @Test def metadataBucketsAndUserExpression(): Unit = {
    // key/digest/ttl... name no bin (and are not in the schema); null checks go last
    check(and(Exp.eq(ia, `val`(1L)), binExists("s")),
      EqualTo("__key", 1L), IsNotNull("s"), Or(a1, EqualTo("__ttl", 3)), a1, LessThan("__digest", 2))
    assertEquals(None, run(Nil))
    val bucket = Exp.eq(digestModulo(4), `val`(1))
    assertEquals(Some(build(bucket)), run(Nil, bucket = 1))
    // The bucket test is ANDed ahead of the filters' expression.
    assertEquals(Some(build(and(bucket, Exp.eq(ia, `val`(1L))))), run(Seq(a1), bucket = 1))
    val user = build(gt(ia, `val`(3)))
    val opts = Map[String, Any](AerospikeConfig.PushDownExpressions -> user.getBase64)
    // The user expression is decoded from base64 and returned only when no filter converts; with
    // a1 present it is left out.
    assertEquals(Some(user), run(Nil, opts = opts))
    assertEquals(Some(build(Exp.eq(ia, `val`(1L)))), run(Seq(a1), opts = opts))
  }
}
