/*
 * Holds a single process-wide group of Netty-backed Aerospike event loops, created lazily by
 * whichever of getLoop or getEventLoops runs first and shared by later callers. Every access
 * synchronizes on this object, and close releases the group so the next request builds a new one.
 */
package com.aerospike.spark.query

import com.aerospike.client.async.EventLoop
import com.aerospike.client.async.EventLoops
import com.aerospike.client.async.EventPolicy
import com.aerospike.client.async.NettyEventLoops
import com.aerospike.spark.NamedThreadFactory

import io.netty.channel.nio.NioEventLoopGroup
import org.apache.spark.internal.Logging

object EventLoopProvider extends Logging {
  private var ref : EventLoops = null
  /**
   * -1 means no group exists; otherwise it is the thread count the current group was built with.
   */
  private var configuredEventLoopSize = -1

  private def initEventLoops(eventLoopSize: Int): Unit = {
    synchronized {
      if (ref == null) {
        // Only the first caller's size takes effect; later sizes are ignored until close resets
        // the state.
        configuredEventLoopSize = eventLoopSize
        ref = new NettyEventLoops(new EventPolicy(), 
            new NioEventLoopGroup(configuredEventLoopSize,
            new NamedThreadFactory("aerospike-spark-netty-thread")))
        // Throws IllegalArgumentException at once if the new group has no first loop.
        require(ref.get(0) != null)
      }
    }
  }

  def getLoop(eventLoopSize: Int): EventLoop = synchronized {
    if (ref == null) {
      initEventLoops(eventLoopSize)
    }
    require(ref != null)
    // Each call takes the group's next loop, spreading callers across its threads.
    ref.next()
  }

  def getEventLoops(eventLoopSize: Int): EventLoops = synchronized {
    if (ref == null) {
      initEventLoops(eventLoopSize)
    }
    require(ref != null)
    ref
  }

  def close(): Unit = {
    synchronized {
      if (ref != null) {
        ref.close
        ref = null
        configuredEventLoopSize = -1

      }
    }
  }
}
