package com.aerospike.spark.query.sindex.pushablefilter

import com.aerospike.client.query.{Filter, IndexCollectionType}

/*
 * The secondary-index filters a user may pass as JSON in aerospike.sindex.filter. Each shape has
 * its own fields, so only the right class parses it:
 *   {"name": "age", "equal": 30}                                 (a number or a string)
 *   {"name": "tags", "contains": "red", "collection": "LIST"}    (LIST, MAPKEYS or MAPVALUES)
 *   {"name": "age", "begin": 10, "end": 20}
 */

case class EqualJsonFilter(name: String, equal: Any) {
  def filter(): Option[Filter] = {
    require(name != null && equal != null, "equal filter needs name and equal")
    Some(equal match {
      case n: java.lang.Number => Filter.equal(name, n.longValue())
      case s => Filter.equal(name, s.toString)
    })
  }
}

case class ContainsJsonFilter(name: String, contains: Any, collection: String) {
  def filter(): Option[Filter] = {
    require(name != null && contains != null && collection != null,
      "contains filter needs name, contains and collection")
    val collectionType = IndexCollectionType.valueOf(collection.trim.toUpperCase)
    Some(contains match {
      case n: java.lang.Number => Filter.contains(name, collectionType, n.longValue())
      case s => Filter.contains(name, collectionType, s.toString)
    })
  }
}

case class RangeJsonFilter(name: String, begin: java.lang.Long, end: java.lang.Long) {
  def filter(): Option[Filter] = {
    require(name != null && begin != null && end != null, "range filter needs name, begin and end")
    Some(Filter.range(name, begin.longValue(), end.longValue()))
  }
}
