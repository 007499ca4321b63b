/*
 * Applies a user-named secondary index to an Aerospike query Statement. A configured push-down
 * filter string wins: it is parsed and paired with the configured index name, with no server
 * lookup. Otherwise the namespace's index list is fetched, the entry with a matching indexname is
 * found, and a filter is built from the Spark filters against that entry's info map. If nothing
 * matches, the statement keeps no filter.
 */
package com.aerospike.spark.query.sindex

import com.aerospike.client.query.Statement
import com.aerospike.spark.AerospikeConfig.{PushDownFilter, SecondaryIndex}
import com.aerospike.spark.query.sindex.pushablefilter.PushFilter
import com.aerospike.spark.utility.ServerUtil
import com.aerospike.spark.{AerospikeConfig, AerospikeConnection}
import org.apache.spark.sql.sources._
import org.apache.spark.sql.types.StructType

/**
  * This class sets the filter on the [[Statement]] using the secondary index named by the user,
  * either from a side channel push down filter or from the spark filters matching the index.
  */
class UserProvidedSIndexFilterProvider(sFilters:Seq[Filter],
                                       schema: StructType,
                                       config: AerospikeConfig)
  extends BaseSIndexFilterProvider(schema, config) {

  override def setFilter(statement: Statement): Unit = {

    // An empty string is the fallback, so the emptiness checks below mean the setting was not
    // given.
    val indexName = config.getIfNotEmpty(SecondaryIndex, "").toString
    val sideChannelFilter = config.getIfNotEmpty(PushDownFilter, "").toString

    if (sideChannelFilter.nonEmpty) {
      val filter = PushFilter.buildPushableFilter(config.get(PushDownFilter).toString)
      // Throws IllegalArgumentException when a side channel filter comes without an index name.
      require(indexName.nonEmpty, s"provided index name=$indexName for side channel filter must be non empty")
      if (filter.isDefined) {
        statement.setFilter(filter.get)
        statement.setIndexName(indexName)
        return
      } else {
        // Spark filters are not tried as a fallback here; the statement stays unfiltered.
        logWarning(s"can't construct secondary index query for index=$indexName, filter:$sideChannelFilter")
        return
      }
    }

    val allSecondaryIndices = ServerUtil.sindexList(AerospikeConnection.getClient(config), config.namespace)

    val userSecondaryIndexInfoString = allSecondaryIndices.find{str =>
      // Entries without an indexname key are skipped instead of failing the lookup.
      val featureMap = indexInfoToMap(str)
      featureMap.contains("indexname") && featureMap("indexname") == indexName
    }

    // An unknown index name fails the query, listing every index the server returned.
    require(userSecondaryIndexInfoString.isDefined,
      s"can't find the specified index in database, found indices are:${allSecondaryIndices}")

    val featureMap = indexInfoToMap(userSecondaryIndexInfoString.get)

    val filterUsingIndexOverBin = extractFilterUsingBinMatching(featureMap, sFilters)
    if (filterUsingIndexOverBin.nonEmpty && indexName.nonEmpty) {
      statement.setFilter(filterUsingIndexOverBin.get)
      statement.setIndexName(indexName)
      return
    }

    val filterUsingIndexOverSet = extractFilterUsingBinMatching(featureMap, sFilters)

    if (filterUsingIndexOverSet.nonEmpty && indexName.nonEmpty) {
      statement.setFilter(filterUsingIndexOverSet.get)
      statement.setIndexName(indexName)
    }

    // case when neither by index bin nor on set we are able to set filter on [[Statement]]

  }

}
