/*
 * A Spark listener that cleans up all Aerospike connections, then closes the event loop provider,
 * after every job ends and again when the application ends.
 */
package com.aerospike.spark.utility

import com.aerospike.spark.AerospikeConnection
import com.aerospike.spark.query.EventLoopProvider
import org.apache.spark.internal.Logging
import org.apache.spark.scheduler.SparkListener
import org.apache.spark.scheduler.SparkListenerJobEnd
import org.apache.spark.scheduler.SparkListenerApplicationEnd
import scala.util.Try

case class AerospikeResourceCleanup() extends SparkListener with Logging {
  /**
   * No Try here, so an exception from either call escapes this callback.
   */
  override def onJobEnd(jobEnd: SparkListenerJobEnd) {
    AerospikeConnection.cleanAll()
    EventLoopProvider.close()
  }

  override def onApplicationEnd(job: SparkListenerApplicationEnd): Unit = {
    // Failures during cleanup are ignored
    Try{ 
      AerospikeConnection.cleanAll()
      // Skipped if cleanAll throws, because both calls share one Try.
      EventLoopProvider.close()
    }
  }
}
