/*
 * Checks how UserProvidedSIndexFilterProvider maps Spark filters to Aerospike secondary-index
 * filters on a five-column schema with no declared indexes. Equalities become equal filters, and
 * comparisons, In and IsNotNull become inclusive long ranges. Nulls, Or, doubles and string ranges
 * give None. It also checks which filters suit an index type, which filter is picked for an index
 * by bin or by set, and how index info text is parsed into a map.
 */
package com.aerospike.spark.query.sindex

import java.sql.Timestamp

import com.aerospike.client.query.Filter.{equal, range}
import com.aerospike.spark.AerospikeConfig
import org.apache.spark.sql.sources._
import org.apache.spark.sql.types._
import org.junit.Assert._
import org.junit.Test

class BaseSIndexFilterProviderTest {
  /**
   * The schema mixes int, long, timestamp, string and double columns, and the config names set s1
   * for set matching.
   */
  private val p = new UserProvidedSIndexFilterProvider(Nil, StructType(Seq(StructField("i", IntegerType),
    StructField("l", LongType), StructField("t", TimestampType), StructField("s", StringType),
    StructField("x", DoubleType))), AerospikeConfig.newConfig(Map("aerospike.set" -> "s1")))
  /**
   * These are the open ends of ranges on the int column i.
   */
  private val (iMin, iMax) = (Int.MinValue.toLong, Int.MaxValue.toLong)

  @Test def sparkFiltersToIndexFilters(): Unit = {
    // Strict bounds shift by one (GreaterThan 5 gives 6 to iMax), In spans its smallest to largest
    // value (3, 10, 7 gives 3 to 10), and And takes the first side that converts.
    Seq(EqualTo("i", 5) -> equal("i", 5L), EqualNullSafe("s", "v") -> equal("s", "v"),
      EqualTo("t", new Timestamp(1500L)) -> equal("t", 1500L),
      GreaterThan("i", 5) -> range("i", 6, iMax), GreaterThanOrEqual("l", 5L) -> range("l", 5, Long.MaxValue),
      LessThan("i", 5) -> range("i", iMin, 4), LessThanOrEqual("i", 5) -> range("i", iMin, 5),
      In("i", Array(3, 10, 7)) -> range("i", 3, 10), IsNotNull("i") -> range("i", iMin, iMax),
      And(EqualTo("i", 1), EqualTo("l", 2L)) -> equal("i", 1L), And(EqualTo("x", 1.0), EqualTo("l", 2L)) -> equal("l", 2L)
    ).foreach { case (f, expected) => assertEquals(f.toString, Some(expected), p.toAerospikeFilter(f)) }
    // Nulls, Or, double columns, string ranges and string In all give None.
    Seq(EqualTo("i", null), EqualNullSafe("i", null), EqualNullSafe("s", null), In("i", Array(3, null)), IsNull("i"), Or(EqualTo("i", 1), EqualTo("l", 2L)),
      EqualTo("x", 1.0), GreaterThan("s", "a"), In("s", Array("a"))
    ).foreach(f => assertEquals(f.toString, None, p.toAerospikeFilter(f)))
  }

  @Test def filtersMatchingAnIndex(): Unit = {
    // The index type is matched without regard to case, as "numeric" shows.
    val sup = (f: Filter, t: String) => p.secondaryIndexSupportedFilters(f)(t)
    assertTrue(sup(EqualTo("s", "a"), "STRING") && sup(EqualTo("i", 1), "numeric"))
    assertTrue(sup(In("i", Array(1)), "NUMERIC") && sup(And(EqualTo("x", 1.0), EqualTo("i", 1)), "NUMERIC"))
    assertFalse(sup(EqualTo("s", "a"), "NUMERIC") || sup(EqualTo("i", 1), "STRING") || sup(EqualTo("x", 1.0), "NUMERIC"))
    assertFalse(sup(In("s", Array("a")), "STRING") || sup(IsNull("i"), "NUMERIC") ||
      sup(Or(EqualTo("i", 1), EqualTo("i", 2)), "NUMERIC"))

    val filters = Seq(EqualTo("s", "a"), EqualTo("i", 1), EqualTo("l", null), GreaterThan("l", 4L), EqualTo("l", 9L))
    // The filter list for l runs EqualTo(l, null), then GreaterThan(l, 4), then EqualTo(l, 9). The
    // null equality is skipped and the greater-than comes before the equality to 9. The result is
    // the range 5 to Long.MaxValue.
    assertEquals(Some(range("l", 5, Long.MaxValue)), p.extractFilterUsingBinMatching(Map("bin" -> "l", "type" -> "NUMERIC"), filters))
    assertEquals(None, p.extractFilterUsingBinMatching(Map("bin" -> "l", "type" -> "STRING"), filters))
    // A bin named NULL is rejected with an exception rather than None.
    assertThrows(classOf[IllegalArgumentException], () => p.extractFilterUsingBinMatching(Map("bin" -> "NULL", "type" -> "NUMERIC"), filters))
    // An And that converts to a filter on its other side's bin is no filter for this index.
    val andOverL = Seq(And(EqualTo("l", 2L), EqualTo("i", 1)), LessThan("i", 3))
    assertEquals(Some(range("i", iMin, 2)), p.extractFilterUsingBinMatching(Map("bin" -> "i", "type" -> "NUMERIC"), andOverL))
    // Set matching picks the filter on the index's bin i, skipping the earlier one on l.
    assertEquals(Some(equal("i", 1L)), p.extractFilterUsingSetMatching(Map("set" -> "s1", "bin" -> "i", "type" -> "NUMERIC"),
      Seq(EqualTo("l", 2L), EqualTo("i", 1))))

    // Colon-separated key=value pairs become a map, and any pair without '=' empties the whole
    // result.
    assertEquals(Map("ns" -> "test", "set" -> "NULL", "bin" -> "i"), p.indexInfoToMap("ns=test:set=NULL:bin=i"))
    assertEquals(Map(), p.indexInfoToMap("ns=test:oops"))
  }
}
