/*
 * Checks that PushFilter.buildPushableFilter turns a JSON object naming a bin into an equal,
 * contains or range filter. It gives None for mixed or incomplete shapes, an unknown collection
 * and unparsable JSON.
 */
package com.aerospike.spark.query.sindex.pushablefilter

import com.aerospike.client.query.Filter._
import com.aerospike.client.query.IndexCollectionType.{LIST, MAPVALUES}
import org.junit.Assert._
import org.junit.Test

class PushFilterTest {
  @Test def eachJsonShapeGivesItsFilter(): Unit = {
    // Whole numbers become long values, and the collection name matches regardless of case, as
    // mapvalues shows.
    Seq("""{"name":"age","equal":30}""" -> equal("age", 30L),
      """{"name":"who","equal":"bob"}""" -> equal("who", "bob"),
      """{"name":"tags","contains":"red","collection":"LIST"}""" -> contains("tags", LIST, "red"),
      """{"name":"m","contains":5,"collection":"mapvalues"}""" -> contains("m", MAPVALUES, 5L),
      """{"name":"age","begin":10,"end":20}""" -> range("age", 10, 20)
    ).foreach { case (json, f) => assertEquals(json, Some(f), PushFilter.buildPushableFilter(json)) }
    // mixed or incomplete shapes, unknown collection, broken JSON
    Seq("""{"name":"age","equal":1,"begin":1,"end":2}""", """{"name":"age","begin":10}""",
      """{"name":"t","contains":"r","collection":"SET"}""", """{"name":"age","equal":""")
      .foreach(json => assertEquals(json, None, PushFilter.buildPushableFilter(json)))
  }
}
