/*
 * Periodically pushes a StatsCollection's counters, gauges and metrics to a Graphite server. The
 * config builds a Netty client on a dedicated one-thread event loop. The companion draws a random
 * offset in seconds within the period, and nextRun uses it to line each run up to that offset past
 * a period boundary. On each run, write reports every entry of a StatsListener snapshot under the
 * configured prefix, all with one shared timestamp in seconds, then flushes once.
 */
package com.firebase.server.stats

import java.time.Clock

import com.firebase.core.stats.GlobalStats
import com.firebase.core.util.QualifiedHostname
import com.firebase.server.client._
import com.firebase.server.networking.eventLoopGroup
import com.firebase.util.backoffStrategy.FibonacciBackoffStrategy
import com.firebase.util.process.PeriodicBackgroundProcess
import com.firebase.util.stats.StatsListener
import com.firebase.util.stats.StatsCollection
import com.twitter.conversions.DurationOps._
import com.twitter.util.{Duration, Time}

import scala.util.Random

case class GraphiteLoggerConfig(host: String, port: Int, period: Duration, prefix: String) {

  def newClient(): GraphiteClient = {
    val graphiteThread = eventLoopGroup(1, "GraphiteClient")
    new NettyGraphiteClient(
      new QualifiedHostname(host, Some(port)),
      graphiteThread,
      Resolver.Default,
      FibonacciBackoffStrategy)
  }
}

object GraphiteLogger {
  /**
   * Gives 0 to period-1 whole seconds, for example 0 to 59 for a 60s period; periods of one second
   * or less get no offset.
   */
  private def newOffsetForPeriod(period: Duration): Duration = {
    if (period > 1.second) {
      new Random().nextInt(period.inSeconds).seconds
    } else {
      0.seconds
    }
  }

  def apply(config: GraphiteLoggerConfig, collection: StatsCollection): GraphiteLogger = {
    val offset = GraphiteLogger.newOffsetForPeriod(config.period)
    new GraphiteLogger(config, collection, offset)
  }
}

class GraphiteLogger(config: GraphiteLoggerConfig, collection: StatsCollection, intervalOffset: Duration, clock: Clock = Clock.systemUTC())
  extends PeriodicBackgroundProcess("StatsDLogger", config.period) {

  private val listener = new StatsListener(collection)
  private[this] val graphiteClient = config.newClient()

  override def nextRun: Duration = {
    val offsetNow = Time.now + intervalOffset
    val t = offsetNow + config.period
    if (config.period > 1.second) {
      // Example: with period 60s, offset 10s and now 1000s, offsetNow is 1010 and t is 1070, which
      // floors to 1020; adding 1 gives 1021, so the delay is 11s.
      Time.fromSeconds((t.inSeconds / config.period.inSeconds) * config.period.inSeconds + 1) - offsetNow
    } else {
      t - Time.now
    }
  }

  def periodic() {
    try {
      write()
    } catch {
      case t: Throwable =>
        error ("Error writing to StatsD", t)
    }
  }

  def write(): Unit = {
    val stats = listener.get()
    val counters = stats.getCounters
    val gauges = stats.getGauges
    val metrics = stats.getMetrics
    val numStats = counters.size + gauges.size + metrics.size
    // An empty snapshot reports nothing and skips both the flush and the global count.
    if (numStats > 0) {
      GlobalStats.logStatsNumReported(numStats)
      val timestamp = clock.millis() / 1000
      for (stats <- List(counters, gauges, metrics)) {
        for ((stat, value) <- stats) {
          val statPrefix = stat.label.statPrefix
          graphiteClient.report(s"${config.prefix}.$statPrefix${stat.name}", value, timestamp)
        }
      }
      graphiteClient.flush()
    }

  }
}
