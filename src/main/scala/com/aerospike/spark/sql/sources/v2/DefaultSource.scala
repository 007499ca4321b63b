/*
 * Spark entry point for the "aerospike" format, building an AerospikeTable from the read options.
 * If the user supplied a schema, Spark calls getTable with it. Otherwise Spark first calls
 * inferSchema, which lets the table work out its own schema.
 */
package com.aerospike.spark.sql.sources.v2

import java.util

import org.apache.spark.internal.Logging
import org.apache.spark.sql.connector.catalog.{Table, TableProvider}
import org.apache.spark.sql.connector.expressions.Transform
import org.apache.spark.sql.sources.DataSourceRegister
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.util.CaseInsensitiveStringMap

class DefaultSource extends TableProvider with DataSourceRegister with Logging {

  /**
    * If the user supplies a schema then this method is called instead of inferSchema
    */
  override def getTable(schema: StructType, partitioning: Array[Transform], properties: util.Map[String, String]): Table = {
    // Properties are wrapped so option lookups ignore case, and the user schema is passed as Some.
    new AerospikeTable(new CaseInsensitiveStringMap(properties), Some(schema))
  }

  override def inferSchema(options: CaseInsensitiveStringMap): StructType = {
    // A table built with no schema argument derives one, and only that schema is returned here.
    new AerospikeTable(options).schema()
  }

  /**
   * Returning true lets Spark accept a user-supplied schema and hand it to getTable.
   */
  override def supportsExternalMetadata(): Boolean = true

  override def shortName(): String = "aerospike"
}
