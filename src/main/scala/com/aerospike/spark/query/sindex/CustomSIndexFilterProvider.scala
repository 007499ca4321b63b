package com.aerospike.spark.query.sindex

import com.aerospike.client.AerospikeClient
import com.aerospike.client.query.Statement
import com.aerospike.spark.AerospikeConfig
import com.aerospike.spark.utility.{ServerUtil, SparkFilterUtility}
import org.apache.spark.sql.sources._
import org.apache.spark.sql.types.StructType

/**
  * This class will extract and set the filter and index name on the [[Statement]] object.
  *
  * Logic:
  * 1. It will get all queried bins which are indexed.
  * 2. It will rank all the sIndexed queried bins by using getSindexBinValueRatioStats
  */
class CustomSIndexFilterProvider(sparkFilters: Seq[Filter],
                                 schema: StructType,
                                 config: AerospikeConfig,
                                 client: AerospikeClient)
  extends BaseSIndexFilterProvider(schema, config) {

  /**
   * The namespace's index list is fetched from the server once, when the provider is built, even
   * if secondary indexes are disabled.
   */
  val allSecondaryIndices = ServerUtil.sindexList(client, config.namespace)

  override def setFilter(statement: Statement): Unit = {

    // When secondary indexes are disabled the statement is left without a filter or an index name.
    if (!config.secondaryIndexEnabled) {
      return
    }

    val indices = allSecondaryIndices
      .map(index => (index, indexInfoToMap(index)))
      .filter(t => indexDefinedOverQueriedSet(t._2))
      .map(t => t._1)

    // sortBy is stable and ascending and computes each key once, so there is one ratio lookup per
    // index. Indices with equal ratios keep the server's list order.
    val indicesSortedByBinValRatio = indices.sortBy { x =>
      val binValueRatio = ServerUtil.getSindexBinValueRatioStats(client,
        indexInfoToMap(x)("ns"),
        indexInfoToMap(x)("indexname"))

      logInfo(s"index-name: $x, binValueRation: $binValueRatio")
      binValueRatio
    }

    logInfo(s"index string defined over the set ${config.set}: " +
      s"${indicesSortedByBinValRatio.mkString("\n")}")

    logInfo(s"spark filters: ${sparkFilters}")
    // This reordered sequence is what every extractFilterUsingBinMatching call below receives, so
    // both passes see the filters in the same order.
    val notNullQueriesPushedToLast = SparkFilterUtility.pushNullFilterToLast(sparkFilters)
    logInfo(s"sorted filters for secondary index filter creation $notNullQueriesPushedToLast")

    // this will contain all the bins of the spark filters that can be turned into an Aerospike filter.
    // we will prioritize the index which has one of the bins in this set
    val siEligibleBins = notNullQueriesPushedToLast
      .map{sFilter =>
        val res = sFilter -> toAerospikeFilter(sFilter).isDefined
        logDebug(s"spark filter: $sFilter AerospikeFilter($sFilter): ${res._2} ")
        res
      }
      .filter(_._2)
      .map{m =>
        logDebug(s"spark filter: ${m._1} eligibility: ${m._2}")
        // Bin names that binName leaves undefined are dropped, and the Set collapses duplicate
        // names within one filter.
        SparkFilterUtility.binName(m._1).filter(_.isDefined).map(_.get).toSet
      }
      .flatten

    logInfo(s"secondary index eligible bins extracted from the spark filters(not in order):" +
      s"${siEligibleBins.toSet.mkString(",")}")

    // selecting best possible index defined over bins
    val infoStringsOverBins = indicesSortedByBinValRatio
      .filter(fString => siEligibleBins.toSet.contains(indexInfoToMap(fString)
        .get("bin").get))

    logInfo("secondary index defined over bins: " + infoStringsOverBins.mkString(", "))

    // find keeps the ascending-ratio order, so the first index in that order that yields a filter
    // wins. Every index here must have a "bin" entry, or the .get above throws.
    val firstMatchingInfoStringOverBins = infoStringsOverBins
      .find(infoString => extractFilterUsingBinMatching(indexInfoToMap(infoString),
        notNullQueriesPushedToLast).isDefined)

    if (firstMatchingInfoStringOverBins.nonEmpty) {
      // if we can find an index defined over a bin present in the filters
      // than we go with that first

      logInfo(s"using secondary index ${indexInfoToMap(firstMatchingInfoStringOverBins.get)("indexname")}")
      // The filter is extracted again because find kept only the info string. It is known to be
      // defined, so .get cannot throw here.
      statement.setFilter(extractFilterUsingBinMatching(indexInfoToMap(
        firstMatchingInfoStringOverBins.get), notNullQueriesPushedToLast).get)
      statement.setIndexName(indexNameFromInfoString(firstMatchingInfoStringOverBins.get))
      return
    }

    // otherwise we look at the indices over the queried set that have a bin
    // and choose the first one that yields a filter
    val infoStringsOverSet = indicesSortedByBinValRatio.filterNot(
      fString => indexInfoToMap(fString).get("bin").isEmpty)

    logDebug("index defined over queried set " + infoStringsOverSet.mkString(", "))
    // Same ratio order as the first pass, but now any index over the set that has a bin is a
    // candidate.
    val firstMatchingInfoStringOverSet = infoStringsOverSet.find { infoString =>
      extractFilterUsingBinMatching(indexInfoToMap(infoString),
        notNullQueriesPushedToLast).isDefined
    }
    if (firstMatchingInfoStringOverSet.nonEmpty) {

      logInfo(s"using secondary index ${indexInfoToMap(firstMatchingInfoStringOverSet.get)("indexname")}")
      statement.setFilter(extractFilterUsingBinMatching(indexInfoToMap(
        firstMatchingInfoStringOverSet.get), notNullQueriesPushedToLast).get)
      statement.setIndexName(indexNameFromInfoString(firstMatchingInfoStringOverSet.get))
      return
    }

    logInfo("found no appropriate secondary index for this query")
    // Reaching here leaves the statement without a filter and without an index name.
    return
  }

}
