/*
 * Enumerates seven write modes under SaveMode_ and OutputMode_ prefixes.
 */
package com.aerospike.spark.utility

object WriteMode extends Enumeration {

  /**
   * Ids follow declaration order from zero.
   */
  val SaveMode_Append, SaveMode_Overwrite, SaveMode_ErrorIfExists, SaveMode_Ignore,
      OutputMode_Append, OutputMode_Complete, OutputMode_Update  = Value

}
