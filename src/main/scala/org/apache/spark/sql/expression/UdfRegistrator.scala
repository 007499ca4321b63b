package org.apache.spark.sql.expression

import org.apache.spark.sql.catalyst.analysis.FunctionRegistry.FunctionBuilder
import org.apache.spark.sql.catalyst.FunctionIdentifier
import org.apache.spark.sql.{SQLContext, SparkSession}

/**
 * Spark SQL User Defined Functions and supporting methods.
 * 
 */
object UdfRegistrator {
  
  // User Defined Function Registrator Methods

  
  val expressions: Seq[FunctionBuilder] = Seq(
      AS_ListContains
      )
  
  /**
   * Register all UDFs with the provided SqlContext
   */
  def registerAll(sqlContext: SQLContext): Unit = {
    // Delegates so both entry points register the same set of functions.
    registerAll(sqlContext.sparkSession)
  }
  
  /**
   * Register all UDFs with the provided SparkSession
   */
  def registerAll(sparkSession: SparkSession): Unit = {
    // The function name is the companion object's class name without its trailing "$"
    expressions.foreach { f => 
      // Replacing rather than creating lets registerAll run again on the same session without
      // failing on existing names. For example, "AS_ListContains$" registers as "AS_ListContains".
      sparkSession.sessionState.functionRegistry.createOrReplaceTempFunction(
          f.getClass.getSimpleName.dropRight(1), f, "scala_udf")}
  }
  
  // Unregister all our UDFs with the provided SparkSession
  def dropAll(sparkSession: SparkSession): Unit = {
    // Names are derived exactly as in registerAll, so each drop targets the name its function was
    // registered under.
    expressions.foreach { f => 
      sparkSession.sessionState.functionRegistry.dropFunction(
          FunctionIdentifier(f.getClass.getSimpleName.dropRight(1)))}
  } 
}
