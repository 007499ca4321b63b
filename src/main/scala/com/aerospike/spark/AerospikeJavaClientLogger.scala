/*
 * Routes Aerospike Java client log messages into Spark's logging, passing each one to the Spark
 * method for the same level.
 */
package com.aerospike.spark

import com.aerospike.client.Log
import org.apache.spark.internal.Logging

class AerospikeJavaClientLogger extends Log.Callback with Logging {

  override def log(level: Log.Level, message: String): Unit = {
    level match  {
      // String.valueOf turns a null message into the text "null".
      case Log.Level.DEBUG => logDebug(String.valueOf(message))
      case Log.Level.WARN => logWarning(String.valueOf(message))
      case Log.Level.ERROR => logError(String.valueOf(message))
      case Log.Level.INFO => logInfo(String.valueOf(message))
      // Any other level is dropped without logging.
      case _ => Unit
    }
  }

}
