package com.aerospike.spark.utility

import org.apache.spark.sql.sources._
import org.apache.spark.sql.types.{DataType, StructType}

object SparkFilterUtility {

  /**
   * The columns a filter names, left to right; None for a filter that names none (AlwaysTrue).
   */
  def binName(filter: Filter): Seq[Option[String]] = filter match {
    case And(left, right) => binName(left) ++ binName(right)
    case Or(left, right) => binName(left) ++ binName(right)
    case Not(child) => binName(child)
    case f => f.references.toSeq match {
      case Seq() => Seq(None)
      case names => names.map(Some(_))
    }
  }

  /** The schema types of binName's columns, position by position; None for a column not in it. */
  def extractDataTypeFromSparkFilter(schema: StructType, filter: Filter): Seq[Option[DataType]] =
    binName(filter).map(_.flatMap(name => schema.find(_.name == name).map(_.dataType)))

  /** Null checks go last, so that a filter on a value is chosen first; the order is kept else. */
  def pushNullFilterToLast(filters: Seq[Filter]): Seq[Filter] = {
    val (nullChecks, others) = filters.partition {
      case _: IsNull | _: IsNotNull => true
      case _ => false
    }
    others ++ nullChecks
  }
}
