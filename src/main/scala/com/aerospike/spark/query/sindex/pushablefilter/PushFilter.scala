/*
 * Turns a JSON string into an optional Aerospike query Filter by trying three JSON shapes with
 * Jackson, keeping the first that both deserializes and builds.
 */
package com.aerospike.spark.query.sindex.pushablefilter

import com.aerospike.client.query.Filter
import scala.util.{Failure, Success, Try}

import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.fasterxml.jackson.databind.ObjectMapper
import org.apache.spark.internal.Logging
import com.fasterxml.jackson.core.JsonFactory

object PushFilter  extends Logging {
  // Parses the JSON as an equal filter, then a contains filter, then a range filter.
  def buildPushableFilter(jsonFilter: String): Option[Filter] = {
    // A new mapper is created per call; DefaultScalaModule adds Jackson support for Scala types.
    val mapper = new ObjectMapper(new JsonFactory())
    mapper.registerModule(DefaultScalaModule)
    // A parse error or an exception from filter() moves on to the next shape, but a parse whose
    // filter() yields None returns None without trying the others.
    Try {
      mapper.readValue(jsonFilter, classOf[EqualJsonFilter]).filter()
    } match {
      case Failure(equalException) => {
        logDebug(s"can't build equal filter from jsonFilter: $jsonFilter" ,equalException)
        Try {
          mapper.readValue(jsonFilter, classOf[ContainsJsonFilter]).filter()
        } match {
          case Failure(containsException) =>
            logDebug(s"can't build contains filter from jsonFilter: $jsonFilter", containsException)
            Try {
              mapper.readValue(jsonFilter, classOf[RangeJsonFilter]).filter()
            } match {
              case Failure(rangeException) =>
                // Only when all three shapes fail is an error logged and None returned.
                logError(s"can't build filter from jsonFilter: $jsonFilter", rangeException)
                None
              case Success(rangeFilter) =>
                logInfo(s"constructed range filter from jsonFilter: $jsonFilter")
                rangeFilter
            }
          case Success(containsFilter) =>
            logInfo(s"constructed contains filter from jsonFilter: $jsonFilter")
            containsFilter
        }
      }
      // filter() already yields an Option, so it is returned as is.
      case Success(equalFilter) =>
        logInfo(s"constructed equal filter from jsonFilter:$jsonFilter")
        equalFilter
    }
  }
}
