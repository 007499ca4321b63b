/*
 * Lets callers pass a JSON schema string, a Java config map and a namespace to the Aerospike
 * lookup, and get secondary indices back as a Java list, by converting these to and from the Scala
 * types the connector uses.
 */
package com.aerospike.spark

import com.aerospike.spark.utility.ServerUtil
import org.apache.spark.TaskContext
import org.apache.spark.internal.Logging
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.types.DataType
import scala.collection.JavaConverters._

object PythonUtil extends Logging{

  def aerolookup(dataFrame: DataFrame,
                 keyCol: String,
                 set: String,
                 outputSchemaJson: String,
                 namespace: String,
                 inputConf: java.util.HashMap[String, Object] = new java.util.HashMap[String, Object]()
        ): DataFrame = {
    // The JSON must parse to a struct type, or the cast throws; the Java map becomes an immutable
    // Scala map.
    com.aerospike.spark.aerolookup(dataFrame,keyCol,set,
      DataType.fromJson(outputSchemaJson).asInstanceOf[org.apache.spark.sql.types.StructType],
      namespace,
      inputConf.asScala.toMap)
  }

  def sindexList( nameSpace: String = "test"): java.util.List[String] = {
    SparkSession.getActiveSession match {
      case Some(session) =>
        val connection = AerospikeConnection.getClient(AerospikeConfig(session.conf),
          TaskContext.getPartitionId())
        // Closing in finally releases the client even when listing throws.
        try ServerUtil.sindexList(connection, nameSpace).asJava
        finally AerospikeConnection.closeClient(connection)
      case None =>
        logWarning(s"SparkSession.getActiveSession.isDefined=false, can't list secondary indices on ${nameSpace}")
        // With no active session there is no configuration to connect with, so an empty list is
        // returned instead of an error.
        Seq[String]().asJava
    }
  }

}
