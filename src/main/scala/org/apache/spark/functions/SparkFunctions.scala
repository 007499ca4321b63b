/*
 * Lets code outside Spark's package register hooks through Spark's package-private shutdown hook
 * manager.
 */
package org.apache.spark.functions

import org.apache.spark.util.ShutdownHookManager

object SparkFunctions {

  def addShutdownHook(hook: ()=>Unit) = {
    ShutdownHookManager.addShutdownHook(hook)
  }
}
