package com.aerospike.spark

import java.util.concurrent.{Executors, ScheduledExecutorService}

/**
 * One scheduled pool for the JVM, sized by aerospike.maxthreadcount when it is first asked for;
 * it runs the batch reads of key look-ups and schedules their retries.
 */
class AerospikeScheduledThreadPool private(size: Int) {
  val getPool: ScheduledExecutorService =
    Executors.newScheduledThreadPool(size, new NamedThreadFactory("aerospike-spark-scheduled"))
}

object AerospikeScheduledThreadPool {
  private var instance: AerospikeScheduledThreadPool = _

  def getInstance(config: AerospikeConfig): AerospikeScheduledThreadPool = synchronized {
    if (instance == null) {
      instance = new AerospikeScheduledThreadPool(
        math.max(2, config.get(AerospikeConfig.MaxThreadCount).toString.toInt))
    }
    instance
  }
}
