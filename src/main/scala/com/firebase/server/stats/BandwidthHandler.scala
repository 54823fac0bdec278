/*
 * Shapes traffic across every channel that shares this handler, using Netty's global traffic
 * shaping with the given limits and interval, and reports throughput and byte counts to
 * GlobalStats.
 */
package com.firebase.server.stats

import java.util.concurrent.ScheduledExecutorService

import com.firebase.core.stats.GlobalStats
import io.netty.handler.traffic.{GlobalTrafficShapingHandler, TrafficCounter}

class BandwidthHandler(executor: ScheduledExecutorService,
                       writeLimit: Long,
                       readLimit: Long,
                       checkInterval: Long)
  extends GlobalTrafficShapingHandler(executor, writeLimit, readLimit, checkInterval) {

  // Each instance registers its gauges once, at construction, and each gauge reads the counter's
  // latest throughput whenever it is polled.
  GlobalStats.addBandwidthGauge("read", () => trafficCounter.lastReadThroughput())

  GlobalStats.addBandwidthGauge("write", () => trafficCounter.lastWriteThroughput())

  /**
   * Reports the bytes read and written in the last interval to the global stats.
   *
   * @param counter TrafficCounter.
   */
  override def doAccounting(counter: TrafficCounter): Unit = {
    // Netty calls this at the end of each check interval; toInt keeps only the low 32 bits of each
    // Long count.
    GlobalStats.logIncomingBytes(counter.lastReadBytes().toInt)
    GlobalStats.logOutgoingBytes(counter.lastWrittenBytes().toInt)
  }
}
