package org.apache.spark.sql.types

/**
 * The type of a GeoJSON bin. Spark can't hold it in a DataFrame: an inferred schema reads such
 * bins as strings (TypeConverter.toSparkField); filters on it compare as GeoJSON.
 */
case object GeoJSONType extends DataType {
  override def defaultSize: Int = 4096

  override private[spark] def asNullable: DataType = this
}
