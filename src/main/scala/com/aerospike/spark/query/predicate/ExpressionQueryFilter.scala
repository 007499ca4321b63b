/*
 * Turns Spark's pushed-down filters into a single Aerospike filter expression for one partition's
 * query. makeExp is the entry point. It may add a digest-modulo bucket test first. It then
 * converts each Spark filter through filterToExpression, which recurses for And, Or and Not. Only
 * when no Spark filters arrive does it fall back to a user-supplied pushdown expression. Every
 * resulting term is joined with and. Each leaf conversion pairs a typed bin read from
 * sparkColumnToExpressionBinType with a literal from sparkValueToExpressionValue, and if either
 * gives None the filter is left out.
 */
package com.aerospike.spark.query.predicate

import com.aerospike.client.exp.Exp
import com.aerospike.client.exp.Exp.{stringBin, _}
import com.aerospike.client.query.RegexFlag
import com.aerospike.spark.AerospikeConfig
import com.aerospike.spark.catalyst.JavaConverter
import com.aerospike.spark.converters.TypeConverter
import com.aerospike.spark.sql.sources.v2.AerospikePartition
import com.aerospike.spark.utility.PredicateUtilities._
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.CatalystTypeConverters
import org.apache.spark.sql.sources._
import org.apache.spark.sql.types._

import scala.collection.mutable.ArrayBuffer

/**
 * The schema gives each filtered column's Spark type, which decides the bin read and the literal
 * encoding; a filter naming a column absent from the schema makes StructType lookup throw.
 */
class ExpressionQueryFilter(config: AerospikeConfig, partition: AerospikePartition, schema: StructType)
  extends Logging with FilterExpression {

  /**
   * Returns None when no term was produced. For example, bucketSize 4, bucketId 1 and two
   * convertible filters give and(digest%4==1, f1, f2).
   */
  def makeExp(sparkFilters: Seq[Filter]): Option[com.aerospike.client.exp.Expression] = {
    val expressions: ArrayBuffer[Exp] = ArrayBuffer[Exp]()

    // check if partition bucket Size is default value
    if (partition.bucketSize != -1) {
      // Keeps only records whose digest modulo bucketSize equals this partition's bucketId; -1
      // disables the bucket test.
      expressions.append(Exp.eq(digestModulo(partition.bucketSize), Exp.`val`(partition.bucketId)))
    }
    // Check spark filters
    if (sparkFilters != null && sparkFilters.nonEmpty) {
      logInfo("received spark filters:" + sparkFilters.mkString(" |"))
      // Filters first go through reorderFilters with the config. Any filter that cannot be
      // converted yields None and is removed, so the rest are still pushed.
      val convertedFilters = reorderFilters(sparkFilters, config)
        .map(filterToExpression)
        .filter(_.nonEmpty) // remove unsupported filters
        .toSeq
      expressions.appendAll(convertedFilters.map(_.get))
    }
    else {
      // Check if user specified pushdown expressions
      val maybeExpBytes: Option[Exp] = constructUserProvidedPushdown(config)
      if (maybeExpBytes.isDefined) {
        expressions.append(maybeExpBytes.get)
      }
    }
    // A single term is built on its own; two or more are wrapped in one and.
    expressions.size match {
      case 0 => None
      case 1 => Some(Exp.build(expressions(0)))
      case _ => Some(Exp.build(Exp.and(expressions.toArray: _*)))
    }
  }

  private def filterToExpression(filter: Filter): Option[Exp] = {
    // Looks up a column's Spark type by name; the cases below also call schema(attribute).dataType
    // directly, which gives the same result.
    val dt = (attribute: String) => schema(attribute).dataType
    logInfo("processing spark filter to construct aerospike filter expression:" + filter)
    val aerospikeFilterExpression: Option[Exp] = filter match {
      case EqualTo(attribute, value) =>
        // A null literal is pushed as "bin does not exist".
        if (null == value) {
          Some(Exp.not(Exp.binExists(attribute)))
        }
        else {
          val binType = sparkColumnToExpressionBinType(dt(attribute), attribute)
          val expressionValue = sparkValueToExpressionValue(value, schema(attribute).dataType)
          if (binType.isDefined && expressionValue.isDefined) Some(Exp.eq(binType.get, expressionValue.get))
          else None
        }

      // With a null value, sparkValueToExpressionValue returns None, so this filter is dropped.
      // Otherwise both equality and bin existence are required.
      case EqualNullSafe(attribute, value) =>
        val binType = sparkColumnToExpressionBinType(dt(attribute), attribute)
        val expressionValue = sparkValueToExpressionValue(value, schema(attribute).dataType)
        if (binType.isDefined && expressionValue.isDefined)
          Some(Exp.and(Exp.eq(binType.get, expressionValue.get), Exp.binExists(attribute)))
        else None

      // Each comparison case needs both a bin read and a literal. For example, an IntegerType
      // column age compared with 30 gives intBin("age") >= val(30L); a null value or an
      // unsupported type drops the filter.
      case GreaterThanOrEqual(attribute, value) =>
        val binType = sparkColumnToExpressionBinType(dt(attribute), attribute)
        val expressionValue = sparkValueToExpressionValue(value, schema(attribute).dataType)
        if (binType.isDefined && expressionValue.isDefined)
          Some(Exp.ge(binType.get, expressionValue.get))
        else None

      case GreaterThan(attribute, value) =>
        val binType = sparkColumnToExpressionBinType(dt(attribute), attribute)
        val expressionValue = sparkValueToExpressionValue(value, schema(attribute).dataType)
        if (binType.isDefined && expressionValue.isDefined)
          Some(Exp.gt(binType.get, expressionValue.get))
        else None

      case LessThanOrEqual(attribute, value) =>
        val binType = sparkColumnToExpressionBinType(dt(attribute), attribute)
        val expressionValue = sparkValueToExpressionValue(value, schema(attribute).dataType)
        if (binType.isDefined && expressionValue.isDefined)
            Some(Exp.le(binType.get, expressionValue.get))
        else None

      case LessThan(attribute, value) =>
        val binType = sparkColumnToExpressionBinType(dt(attribute), attribute)
        val expressionValue = sparkValueToExpressionValue(value, schema(attribute).dataType)
        if (binType.isDefined && expressionValue.isDefined)
            Some(Exp.lt(binType.get, expressionValue.get))
        else None

      //TODO: When the object to filter on is a collection type, then we can pushdown StringStartsWith by using
      /// Aerospike CDT ctx expressions.
      case StringStartsWith(attribute, value) => {
        // Prefix matching is pushed only for StringType columns. The value conversion here serves
        // just as a null check, and the regex comes from getStartsWith on the raw value, compared
        // with the EXTENDED flag.
        val dataType = dt(attribute)
        dataType match {
          // Check if bin is a string
          case StringType => {
            //Check if value is a string
            sparkValueToExpressionValue(value, dt(attribute)) match {
              case Some(strValue) => {
                val startsWithRegex = getStartsWith(value)
                Some(regexCompare(startsWithRegex, RegexFlag.EXTENDED, Exp.stringBin(attribute)))
              }
              // A null pattern falls back to a bin-existence test instead of a regex.
              case None => Some(Exp.binExists(attribute))
            }
          }
          case _ => None
        }
      }

      //TODO: When the object to filter on is a collection type, then we can pushdown StringEndsWith by using
      /// Aerospike CDT ctx expressions.
      case StringEndsWith(attribute, value) => {
        // Same scheme as the prefix case, with the regex built by getEndsWith.
        val dataType = dt(attribute)
        dataType match {
          // Check if bin is a string
          case StringType => {
            //Check if value is a string
            sparkValueToExpressionValue(value, dt(attribute)) match {
              case Some(strValue) => {
                val endsWithRegex = getEndsWith(value)
                Some(regexCompare(endsWithRegex, RegexFlag.EXTENDED, Exp.stringBin(attribute)))
              }
              // A null pattern falls back to a bin-existence test here as well.
              case None => Some(Exp.binExists(attribute))
            }
          }
          case _ => None
        }
      }

        //TODO: When the object to filter on is a collection type, then we can pushdown StringContains by using
        /// Aerospike CDT ctx expressions.
      case StringContains(attribute, value) => {
        (schema(attribute).dataType) match {
          // Substring matching also applies only to StringType columns, using the regex from
          // getContains.
          case StringType =>
            // Check if value is a string
            sparkValueToExpressionValue(value, schema(attribute).dataType) match {
              case Some(strValue) => {
                val containsRegex = getContains(value)
                Some(regexCompare(containsRegex, RegexFlag.EXTENDED, stringBin(attribute)))
              }
              // A null pattern becomes a bin-existence test, as in the prefix and suffix cases.
              case None => Some(Exp.binExists(attribute))
            }
          case _ => None
        }
      }

      // A missing bin stands for a null column value, so not-null means the bin exists.
      case IsNotNull(attribute) => Some(Exp.binExists(attribute))

      case IsNull(attribute) => Some(Exp.not(Exp.binExists(attribute)))

      // Both sides must convert. If one side is dropped, the whole And is dropped here, though
      // makeExp still keeps sibling top-level filters.
      case And(left, right) =>
        val leftQualifiers = filterToExpression(left)
        val rightQualifiers = filterToExpression(right)
        if (leftQualifiers.nonEmpty && rightQualifiers.nonEmpty) Some(Exp.and(leftQualifiers.get, rightQualifiers.get))
        else None

      // Pushing only one side of an Or would exclude rows that match the other side, so an Or is
      // pushed only when both sides convert.
      case Or(left, right) =>
        val leftQualifiers = filterToExpression(left)
        val rightQualifiers = filterToExpression(right)
        (leftQualifiers, rightQualifiers) match {
          case (Some(l), Some(r)) => Some(Exp.or(l, r))
          case (Some(_), None) => None
          case (None, Some(_)) => None
          case (None, None) => None
        }

      case In(attribute, value) =>
        // Null entries give no literal and are removed here; their presence is tracked separately
        // by hasNull.
        val expressions = value.toList.map(
          x => sparkValueToExpressionValue(x, dt(attribute))
        )
          .filter(_.nonEmpty)
          .map(x => x.get)
        // For example, In("city", ["a", null, "b"]) on a StringType column becomes
        // or(not(binExists), or(eq(city,"a"), eq(city,"b"))).
        val hasNull = value.find(x => Option(x).isEmpty).nonEmpty
        val nullExp = Exp.not(Exp.binExists(attribute))
        val binType = sparkColumnToExpressionBinType(dt(attribute), attribute)
        if (binType.isDefined) {
          expressions.size match {
            // With no non-null values, only the bin-absent test remains, or nothing if the list
            // had no null either.
            case 0 => if (hasNull) Some(nullExp) else None
            // A single value needs no inner or, so eq is used directly.
            case 1 => if (hasNull) Some(Exp.or(nullExp, Exp.eq(binType.get, expressions(0)))) else
              Some(Exp.eq(binType.get, expressions(0)))
            case _ => if (hasNull) Some(Exp.or(nullExp, Exp.or(expressions.map(exp => Exp.eq(binType.get, exp)): _*))) else
              Some(Exp.or(expressions.map(exp => Exp.eq(binType.get, exp)): _*))
          }
        }
        else None

      // Negates the child only when the child converts; for example, Not(IsNull(x)) becomes
      // not(not(binExists(x))).
      case Not(child) =>
        val childExpression = filterToExpression(child)
        if (childExpression.nonEmpty) Some(Exp.not(childExpression.get))
        else None

      // Any other filter type is not pushed.
      case _ => None
    }
    logInfo("converted spark filter: " + filter + ", aerospike filter expression: " +
      aerospikeFilterExpression)
    aerospikeFilterExpression
  }

  /**
   * Method converts spark filter attribute value to equivalent Aerospike value
   *
   * @param value          spark value
   * @param sparkType Dataframe data type
   * @return Aerospike value
   */
  private def sparkValueToExpressionValue(value: Any, sparkType: DataType): Option[Exp] = {
    // A null value never yields a literal, and the callers treat that as "not pushable" unless
    // they handle null themselves.
    if (Option(value).isEmpty) None
    else {
      sparkType match {
        case BinaryType => Some(`val`(value.asInstanceOf[Array[Byte]]))
        case BooleanType => Some(`val`(value.asInstanceOf[Boolean]))
        // Integer, timestamp and date values are all sent as longs, to match the intBin reads
        // chosen for these types in sparkColumnToExpressionBinType.
        case ShortType | IntegerType | LongType | TimestampType | DateType => Some(`val`(
          TypeConverter.convertToLong(value)))

        // Float values are widened to double, to match floatBin reads.
        case FloatType | DoubleType => Some(`val`(value.asInstanceOf[Number].doubleValue()))
        case StringType => Some(`val`(value.toString))
        // GeoJSON text becomes a geo literal, to pair with geoBin.
        case GeoJSONType => Some(Exp.geo(value.toString))
        // Spark hands pushed filters external values (Seq, Map, Row); they go as the bin is written.
        case _: ArrayType | _: MapType | _: StructType =>
          // The value goes through Catalyst conversion, then to Java, so arrays compare as lists
          // and structs or maps compare as maps, matching listBin and mapBin.
          JavaConverter.toJava(CatalystTypeConverters.convertToCatalyst(value), sparkType) match {
            case list: java.util.List[_] => Some(`val`(list))
            case map: java.util.Map[_, _] => Some(`val`(map))
          }

        case _ =>
          // Unsupported types are only logged, and the caller drops the filter.
          logInfo("not able to push " + sparkType + " with value " + value + " to database.")
          None
      }
    }
  }

  /**
   * Chooses the typed bin read for a column's Spark type. Timestamps and dates are read as integer
   * bins, and structs share map bins with maps. Any other type logs a warning and returns None,
   * which drops the filter.
   */
  private def sparkColumnToExpressionBinType(sparkType: DataType, binName: String) : Option[Exp] = {
    sparkType match {
      case BinaryType => Some(Exp.blobBin(binName))
      case BooleanType => Some(Exp.bin(binName, Exp.Type.BOOL))
      case ShortType | IntegerType | LongType => Some(Exp.intBin(binName))
      case FloatType | DoubleType => Some(Exp.floatBin(binName))
      case TimestampType => Some(Exp.intBin(binName))
      case DateType => Some(Exp.intBin(binName))
      case StringType => Some(Exp.stringBin(binName))
      case GeoJSONType => Some(Exp.geoBin(binName))
      case _: ArrayType => Some(Exp.listBin(binName)) //TODO: ensure element type is supported
      case _: StructType => Some(Exp.mapBin(binName)) //TODO: ensure key and value types are supported
      case _: MapType => Some(Exp.mapBin(binName)) //TODO: ensure key and value types are supported
      case _ => logWarning("couldn't convert spark column " + binName + " with datatype " + sparkType +
        " to Aerospike bin type"); None
    }
  }
}
