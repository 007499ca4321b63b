/*
 * Picks at most one Aerospike secondary-index query filter from the Spark filters pushed down to a
 * scan, using the table schema and one index's metadata. Index info strings are parsed into
 * key/value maps by indexInfoToMap and cached, and subclasses hand those maps to
 * extractFilterUsingBinMatching or extractFilterUsingSetMatching. Each candidate Spark filter is
 * checked in turn: its column type must suit the index type, its bin must match the index bin, and
 * toAerospikeFilter must turn it into an equality or numeric range filter on that bin. The first
 * filter that passes these checks is converted, and cases that cannot be converted are logged and
 * give None.
 */
package com.aerospike.spark.query.sindex

import scala.collection.mutable
import scala.util.Try

import org.apache.spark.internal.Logging
import org.apache.spark.sql.sources._
import org.apache.spark.sql.types._

import com.aerospike.spark.AerospikeConfig
import com.aerospike.spark.AerospikeConfig._
import com.aerospike.spark.converters.TypeConverter
import com.aerospike.spark.utility.SparkFilterUtility._

/**
  *  Structure of an info command below are ";" separated string map for the
  *  corresponding index.
  *
  *  => show indexes;
  *  ns=test:
  *  indexname=index2:
  *  set=NULL:
  *  bin=integercol:
  *  type=NUMERIC:
  *  indextype=DEFAULT:
  *  path=NULL:
  *  state=RW
  *  ;
  *  indexname=index3:
  *  set=NULL:
  *  bin=stringcol:
  *  type=STRING:
  *  indextype=DEFAULT:
  *  path=NULL:
  *  state=RW;
  *
  */

abstract class BaseSIndexFilterProvider(schema: StructType, config: AerospikeConfig)
  extends SIndexFilterProvider
    with Logging {

  //There are reserved column that would exist in every schema
  val MetaDataColumns = Set(config.digestColumn,
    config.ttlColumn,
    config.generationColumn,
    config.expiryColumn)

  /**
   * Names the namespace and the configured secondary index, with "" as the default when none is
   * set, for use in the log messages below.
   */
  val SecondaryIndexMsg = s"[namespace/index]=${config.namespace}" +
    s"/${config.getIfNotEmpty(SecondaryIndex, "")}"
  val IndexDefinedOverNameSpaceMsg = s" $SecondaryIndexMsg is defined over namespace."
  val NoSecondaryIndexUseMsg = "Query will be processed without secondary index."
  val IndexNotFoundMsg = s"$SecondaryIndexMsg not found."
  /**
   * These are compared case-insensitively in secondaryIndexSupportedFilters, so "string" or
   * "Numeric" in the metadata match as well.
   */
  val IndexStringType = "STRING"
  val IndexNumericType = "NUMERIC"

  /**
    * Checks if appropriate index defined for spark filter
    */
  val sparkFilterMatchesIndexType = (sparkFilter: Filter, secondaryIndexType: String) =>
    // Adapts the curried secondaryIndexSupportedFilters to a two-argument function so it can be
    // passed straight to Seq.filter.
    secondaryIndexSupportedFilters(sparkFilter)(secondaryIndexType)

  /**
    * Checks if sIndexMetadata map contains name of the filtering field.
    *
    */
  val sparkFilterMatchesSIBinName =
    (sparkFilter: Filter, siBinName: String) =>
      // binName may give several optional names, for example one per side of an And. The filter
      // matches when any of the defined names equals the index bin.
      binName(sparkFilter).filter(_.isDefined).exists(_.get == siBinName)

  /**
    * Filter that is convertible to an aerospike filter on the index bin (an And may give a filter
    * on its other side's bin)
    */
  val sparkFilterConvertibleToAerospikeFilter = (sparkFilter: Filter, siBinName: String) =>
    // This check is needed because an And converts to its left side's filter whenever that side
    // converts, and that side may be on a different bin than the index.
    toAerospikeFilter(sparkFilter).exists(_.getName == siBinName)

  /**
   * Keyed by the raw info string and holding only successful parses. This class adds entries and
   * never removes any, so repeated index listings are split only once.
   */
  private val _cache: mutable.Map[String, Map[String, String]] = mutable.Map()

  def indexInfoToMap(indexInfoString: String): Map[String, String] = {
    // A part without "=" makes item(1) throw, and Try turns that into an empty map. That failure
    // is not cached, so the same string is parsed again on each call.
    return Try {
      _cache.contains(indexInfoString) match {
        case false => {
          // "indexname=index2:set=NULL:bin=integercol" gives Map(indexname -> index2, set -> NULL,
          // bin -> integercol). Any text after a second "=" in a part is dropped, and a repeated
          // key keeps its last value.
          val map = indexInfoString
            .split(":")
            .map( _.split("=") )
            .map( item => item(0) -> item(1) )
            .toMap
          _cache(indexInfoString) = map
          map
        }
        case true => _cache(indexInfoString)
      }
    }.getOrElse(Map.empty)
  }

  /**
   * Decides whether a filter's column type can be served by an index of the given type ("STRING"
   * or "NUMERIC"). Filters whose type cannot be served are logged and count as not supported.
   */
  def secondaryIndexSupportedFilters(filter: Filter)(indexDataType: String): Boolean = {
    val isStringType = indexDataType.toLowerCase == IndexStringType.toLowerCase
    val isNumericType = indexDataType.toLowerCase == IndexNumericType.toLowerCase

    filter match {
      case _@ (_: EqualTo | _: EqualNullSafe | _: GreaterThan | _: GreaterThanOrEqual |
               _: LessThan | _: LessThanOrEqual) => {
        // The helper yields one optional type per column reference. The results are ORed, so a
        // single column of a suitable type is enough.
        extractDataTypeFromSparkFilter(schema, filter).map {
          _ match {
            case Some(dType) => dType match {
              case StringType => isStringType
              // Date and timestamp columns count as numeric because toAerospikeFilter turns their
              // values into longs.
              case IntegerType | ShortType | LongType | DateType| TimestampType => isNumericType
              case _ => {
                logInfo(s"filter: $filter is not supported by secondary index")
                false
              }
            }
            case None => {
              logInfo(s"sub-filter from: $filter is not supported by secondary index")
              false
            }
          }
        }
      }.reduce(_ || _)
      // StringType is missing here on purpose: In and IsNotNull become range filters, and those
      // are built only for long values.
      case _@ (_: In | _: IsNotNull) =>
        extractDataTypeFromSparkFilter(schema, filter).map {
          _ match {
            case Some(dType) => dType match {
              case IntegerType | ShortType | LongType | DateType| TimestampType => isNumericType
              case _ => {
                logInfo(s"filter: $filter is not supported by secondary index")
                false
              }
            }
            case None => {
              logInfo(s"sub-filter from: $filter is not supported by secondary index")
              false
            }
          }
        }.reduce(_ || _)
      // Aerospike secondary indexes cannot find records where a bin is absent, so IsNull never
      // uses an index.
      case _: IsNull => false  //Not supported by Aerospike
      // An And is supported when either side is, which matches toAerospikeFilter using whichever
      // side converts.
      case And (left, right) => {
        secondaryIndexSupportedFilters(left)(indexDataType) ||
          secondaryIndexSupportedFilters(right)(indexDataType)
      }
      case _ => {
        logWarning(s"filter: $filter is not supported by secondary index")
        false
      }
    }
  }

  /**
   * This is the lowest value of the column type, used as the open end of a one-sided range. Date
   * and timestamp columns use the full Long range because their converted values are not limited
   * to the Int range.
   */
  def minRange(f: DataType): Long = f match {
    case IntegerType => Int.MinValue.toLong
    case ShortType   => Short.MinValue.toLong
    case LongType    => Long.MinValue
    case DateType    => Long.MinValue
    case TimestampType => Long.MinValue
    case _           => throw new UnsupportedOperationException(s"unexpected $f for min range computation")
  }

  /**
   * This is the highest value of the column type, used as the open end of GreaterThan,
   * GreaterThanOrEqual and IsNotNull ranges.
   */
  def maxRange(f: DataType): Long = f match {
    case IntegerType => Int.MaxValue.toLong
    case ShortType   => Short.MaxValue.toLong
    case LongType    => Long.MaxValue
    case DateType    => Long.MaxValue
    case TimestampType => Long.MaxValue
    case _           => throw new UnsupportedOperationException(s"unexpected filter $f for max range computation")
  }

  /**
   * Uses apply, so a map without a "set" key throws NoSuchElementException here. The two checks
   * below use getOrElse and return false instead.
   */
  def indexDefinedOverNameSpace(metaMap: Map[String, String]): Boolean = {
    metaMap("set").equals("NULL")
  }

  def indexDefinedOverQueriedSet(metaMap: Map[String, String]) : Boolean = {
    metaMap.getOrElse("set", "").equals(config.set)
  }

  def indexDefinedOverQueriedBin(metaMap: Map[String, String], binName: String) : Boolean = {
    metaMap.getOrElse("bin", "").equals(binName)
  }

  /**
   * Returns "" when the info string cannot be parsed or has no indexname entry.
   */
  def indexNameFromInfoString(infoString: String): String = {
    indexInfoToMap(infoString).getOrElse("indexname", "")
  }

  /**
    * Converts spark sql filter to aerospike Filter.
    *
    * @param sparkFilter spark sql filter
    * @return Option of aerospike filter
    */
  def toAerospikeFilter(sparkFilter: Filter): Option[com.aerospike.client.query.Filter] = {
    val dt = extractDataTypeFromSparkFilter(schema, sparkFilter)
    val names = binName(sparkFilter)
    // Pairs each extracted column type with its bin name and keeps the first pair that has a name.
    // Every branch below uses this pair.
    val typebinTuple = (dt zip names).find(_._2.isDefined)
    val errMessage = s"$sparkFilter can't be used for aerospike secondary index query"
    val errMessageUnsupportedType =
      s"$sparkFilter can't be used for aerospike secondary index query due to unsupported secondary index type"
    val errorMessageWithNull = s"$errMessage, since value is null"
    sparkFilter match {
      case EqualTo(_, value) => {
        if (typebinTuple.isDefined) {
          val binName = typebinTuple.get._2.get
          typebinTuple.get._1.get match {
            case IntegerType | LongType | ShortType | DateType| TimestampType => {
              // A null literal cannot be sent as an equality value, so the filter gives None
              // instead of a filter.
              if (value != null) {
                Some(com.aerospike.client.query.Filter.equal(
                  binName, TypeConverter.convertToLong(value)))
              } else {
                logInfo(errorMessageWithNull)
                None
              }
            }
            case StringType => {
              if (value != null) {
                Some(com.aerospike.client.query.Filter.equal(binName, value.toString))
              } else {
                logInfo(errorMessageWithNull)
                None
              }
            }
            case _ => {
              logInfo(errMessageUnsupportedType)
              None
            }
          }
        } else {
          logInfo(errMessage)
          None
        }
      }
      // Behaves like EqualTo for non-null values. A null value gives None, because the null-safe
      // match on null cannot be expressed as an Aerospike filter.
      case EqualNullSafe(_, value) => { //TODO: Handle query with null
        if (typebinTuple.isDefined && value != null) {
          val name = typebinTuple.get._2.get
          typebinTuple.get._1.get match {
            case IntegerType | LongType | ShortType | DateType| TimestampType => {
              val convertedValue = TypeConverter.convertToLong(value)
              logInfo(s"$sparkFilter: [AerospikeFilter.equal($name,$convertedValue)]")
              Some(com.aerospike.client.query.Filter.equal(name, convertedValue))
            }
            case StringType => {
              val convertedValue = value.toString
              logInfo(s"$sparkFilter: [AerospikeFilter.equal($name,$convertedValue)]")
              Some(com.aerospike.client.query.Filter.equal(name, convertedValue))
            }
            case _ => {
              logInfo(errMessageUnsupportedType)
              None
            }
          }
        } else {
          logInfo(if (value == null) errorMessageWithNull else errMessage)
          None
        }
      }
      // Strict bounds become inclusive ranges. On an IntegerType column, c > 5 becomes range(c, 6,
      // 2147483647).
      case GreaterThan(_, value) => {
        if (typebinTuple.isDefined) {
          val name = typebinTuple.get._2.get
          Option(value) match {
            case Some(value) => {
              typebinTuple.get._1.get match {
                case IntegerType | LongType | ShortType | DateType| TimestampType => {
                  val from = TypeConverter.convertToLong(value) + 1
                  val to = maxRange(typebinTuple.get._1.get)
                  logInfo(s"$sparkFilter: [AerospikeFilter.range($name, $from, $to)")
                  Some(com.aerospike.client.query.Filter.range(name, from, to))
                }
                case _ => {
                  logInfo(errMessageUnsupportedType)
                  None
                }
              }
            }
            case None => {
              logInfo(errorMessageWithNull)
              None
            }
          }
        } else {
          logWarning(errMessage)
          None
        }
      }
      // On an IntegerType column, c >= 5 becomes range(c, 5, 2147483647). String columns are not
      // supported here because range filters take only longs.
      case GreaterThanOrEqual(_, value) => {
        if (typebinTuple.isDefined) {
          val name = typebinTuple.get._2.get
          Option(value) match {
            case Some(value) => {
              typebinTuple.get._1.get match {
                case IntegerType | LongType | ShortType | DateType| TimestampType => {
                  val from = TypeConverter.convertToLong(value)
                  val to = maxRange(typebinTuple.get._1.get)
                  logInfo(s"$sparkFilter: [AerospikeFilter.range($name, $from, $to)")
                  Some(com.aerospike.client.query.Filter.range(name, from, to))
                }
                case _ => {
                  logInfo(errMessageUnsupportedType)
                  None
                }
              }
            }
            case None => {
              logInfo(errorMessageWithNull)
              None
            }
          }
        } else {
          logWarning(errMessage)
          None
        }
      }
      case LessThan(_, value) => {
        if (typebinTuple.isDefined) {
          val name = typebinTuple.get._2.get
          Option(value) match {
            case Some(value) => {
              typebinTuple.get._1.get match {
                case IntegerType | LongType | ShortType | DateType| TimestampType => {
                  val from = minRange(typebinTuple.get._1.get)
                  // On an IntegerType column, c < 5 becomes range(c, -2147483648, 4).
                  val to = TypeConverter.convertToLong(value) - 1
                  logInfo(s"$sparkFilter: [AerospikeFilter.range($name, $from, $to)")
                  Some(com.aerospike.client.query.Filter.range(name, from, to))
                }
                case _ => {
                  logInfo(errMessageUnsupportedType)
                  None
                }
              }
            }
            case None => {
              logInfo(errorMessageWithNull)
              None
            }
          }
        } else {
          logWarning(errMessage)
          None
        }
      }
      // On an IntegerType column, c <= 5 becomes range(c, -2147483648, 5).
      case LessThanOrEqual(_, value) => {
        if (typebinTuple.isDefined) {
          val name = typebinTuple.get._2.get
          Option(value) match {
            case Some(value) => {
              typebinTuple.get._1.get match {
                case IntegerType | LongType | ShortType | DateType| TimestampType => {
                  val from = minRange(typebinTuple.get._1.get)
                  val to = TypeConverter.convertToLong(value)
                  logInfo(s"$sparkFilter: [AerospikeFilter.range($name, $from, $to)")
                  Some(com.aerospike.client.query.Filter.range(name, from, to))
                }
                case _ => {
                  logInfo(errMessageUnsupportedType)
                  None
                }
              }
            }
            case None => {
              logInfo(errorMessageWithNull)
              None
            }
          }
        } else {
          logWarning(errMessage)
          None
        }
      }
      // The list is covered by a single range from its smallest to its largest value. For c IN (3,
      // 9, 4) that is range(c, 3, 9), which also returns records with 5 to 8.
      case In(_, values) => {
        if (typebinTuple.isDefined) {
          val name = typebinTuple.get._2.get
          typebinTuple.get._1.get match {
            case IntegerType | LongType | ShortType | DateType| TimestampType => {
              // A null anywhere in the list rejects the whole In, because a null cannot be turned
              // into a long bound.
              values.find( Option(_).isEmpty ) match {
                case Some(_) => {
                  logWarning(errorMessageWithNull)
                  None
                }
                case None => {
                  val allValues = values.map(
                    longPushableValue => TypeConverter.convertToLong(longPushableValue)
                  )
                  val from = allValues.min
                  val to = allValues.max
                  logInfo(s"$sparkFilter: [AerospikeFilter.range($name, $from, $to)")
                  Some(com.aerospike.client.query.Filter.range(name, from, to))
                }
              }
            }
            case _ => {
              logInfo(errMessageUnsupportedType)
              None
            }
          }
        } else {
          logWarning(errMessage)
          None
        }
      }
      case IsNull(_) => {
        // This type of query is not supported by aerospike
        None
      }
      // Every non-null value of a numeric column lies between the type's minimum and maximum, so
      // the full range stands for "bin present".
      case IsNotNull(_) => {
        if (typebinTuple.isDefined) {
          val name = typebinTuple.get._2.get
          // We have a chance to use range query here
          typebinTuple.get._1.get match {
            case IntegerType | LongType | ShortType | DateType| TimestampType => {
              val from = minRange(typebinTuple.get._1.get)
              val to = maxRange(typebinTuple.get._1.get)
              logInfo(s"$sparkFilter: [AerospikeFilter.range($name, $from, $to)")
              Some(com.aerospike.client.query.Filter.range(name, from, to))
            }
            case _ => {
              logWarning(errMessageUnsupportedType)
              None
            }
          }
        } else {
          logWarning(errMessage)
          None
        }
      }
      // Both sides are converted, and the left one is preferred when both succeed. Only one
      // Aerospike filter can be returned, so the other side is left out of the index query.
      case And(left, right) => {
        val leftAerospikeFilter = toAerospikeFilter(left)
        val rightAerospikeFilter = toAerospikeFilter(right)
        logInfo(s"$sparkFilter, " +
          s"left: ${leftAerospikeFilter.nonEmpty} right: ${rightAerospikeFilter.nonEmpty}")
        (leftAerospikeFilter.nonEmpty, rightAerospikeFilter.nonEmpty) match {
          case (true, _) => leftAerospikeFilter
          case (_, true) => rightAerospikeFilter
          case _ => {
            logWarning(errMessage)
            None
          }
        }
      }
      // An index query takes a single filter, so a disjunction cannot be expressed and always
      // gives None.
      case Or (left, right) => { // Not supported
        logWarning(errMessage)
        None
      }
      case _ => {
        logWarning(errMessage)
        None
      }
    }
  }

  /**
   * Picks the first filter that suits the index's type, refers to the index bin, and converts onto
   * that bin. The winning filter is then converted a second time by flatMap.
   */
  def extractFilterUsingBinMatching(
      indexDataMap: Map[String, String],
      sFilters: Seq[Filter]): Option[com.aerospike.client.query.Filter] = {
    // An index without a bin name cannot be matched this way, so such metadata fails with
    // IllegalArgumentException.
    require(!indexDataMap("bin").equals("NULL"), s"index matadata=$indexDataMap")

    val indexType = indexDataMap("type") //"NUMERIC"
    val sindexBinName = indexDataMap("bin") //[integercol, stringcol]

    // The type check comes first so that filters on unsupported columns are dropped before the
    // bin-name and conversion checks.
    sFilters.filter(sparkFilterMatchesIndexType(_, indexType)).filter(
      sparkFilterMatchesSIBinName(_, sindexBinName)
    ).find(
      sparkFilterConvertibleToAerospikeFilter(_, sindexBinName)
    ).flatMap(toAerospikeFilter)
  }

  //Extract best filter that suits the available index
  def extractFilterUsingSetMatching(
                                     indexDataMap: Map[String, String],
                                     sparkFilters: Seq[Filter]
                                   ): Option[com.aerospike.client.query.Filter] = {
    //In case set is defined we can simply use filter for indexed bin
    if (indexDataMap("set").equals(config.set)) {
      // Unlike bin matching, there is no separate bin-name filter step. The conversion check alone
      // makes sure the chosen filter targets the indexed bin.
      val indexType = indexDataMap("type") //"NUMERIC"

      // Only a filter that converts to one on the indexed bin can be picked.
      sparkFilters.filter(
        sparkFilterMatchesIndexType(_, indexType)
      ).find(
        sparkFilterConvertibleToAerospikeFilter(_, indexDataMap("bin"))
      ).flatMap(toAerospikeFilter)
    } else {
      // An index defined on another set, or on the whole namespace, is not used by this method.
      None
    }
  }
}
