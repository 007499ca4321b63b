package com.aerospike.spark

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * Daemon threads named name-1, name-2, ..., so that pools left open never keep the JVM alive.
 */
class NamedThreadFactory(name: String) extends ThreadFactory {
  private val count = new AtomicInteger()

  override def newThread(runnable: Runnable): Thread = {
    val thread = new Thread(runnable, s"$name-${count.incrementAndGet()}")
    thread.setDaemon(true)
    thread
  }
}
