/*
 * Periodically writes counters, gauges and metrics from a stats collection to files whose
 * location, name and flush timing come from a FileLoggerConfig. Each periodic call takes a
 * summary, filters gauges against a time-based cache of previous values and suffixes each stat
 * name. It then passes the stats to the subclass's writeStatsToFile. The gauge cache lives in two
 * mutable fields that getGauges and its helpers share.
 */
package com.firebase.server.stats

import java.io.PrintWriter
import java.nio.file.{Path, Paths}

import com.firebase.core.stats.GlobalStats
import com.firebase.util.stats.{StatsCollection, StatsSummary}
import com.google.common.annotations.VisibleForTesting
import com.twitter.util.{Duration, Time}

import scala.collection.Map

abstract class FileStatsLogger(name: String,
                               config: FileLoggerConfig,
                               collection: StatsCollection)
  extends StatsLogger(name, config.period, collection)
  with FileBasedLogger {

  override protected def fileExtension: String = config.fileExtension

  /**
   * Files go under statsPath, then the stat type's string form, then this host's name.
   */
  override protected def baseDirectory: Path = {
    Paths.get(config.statsPath, config.statType.toString, config.hostInfo.thisHost.name)
  }

  override protected def tempDirectory: Path = Paths.get(config.statsPath)

  override protected def baseFileName: String = {
    s"${config.statBucket}-${config.hostInfo.thisHost.name}"
  }

  override protected def flushInterval: Duration = config.flushInterval

  /**
   * Starts at Time.Bottom, so the first getGauges call always refreshes.
   */
  @VisibleForTesting private[stats] var refreshCacheTime = Time.Bottom
  /**
   * Keyed by raw gauge names, not cleaned ones, because the filter compares raw keys.
   */
  @VisibleForTesting private[stats] var previousGauges  = Map.empty[String, Double]

  def periodic(): Unit = {
    val stats = getStatsSummary
    val counters = stats.getCounters
    val gauges = getGauges(stats)
    val metrics = stats.getMetrics

    val numStats = counters.size + gauges.size + metrics.size

    try {
      // Nothing is opened when there are no stats, and writing happens only if openFileMaybe
      // returns true.
      if (numStats > 0 && openFileMaybe()) {
        val eventTimestamp = System.currentTimeMillis() / 1000

        GlobalStats.logStatsNumReported(numStats)

        // Counter "req" becomes "req.sum", and gauge or metric "mem" becomes "mem.kv"; the views
        // stay lazy until written.
        val allStats = (
          (counters.view.map { case (statName, statValue) => (s"$statName.sum", statValue) }) ++
          (gauges.view.map { case (statName, statValue) => (s"$statName.kv", statValue) }) ++
          (metrics.view.map { case (statName, statValue) => (s"$statName.kv", statValue) })
        )
        writeStatsToFile(allStats, writer, writeFileName, eventTimestamp)
      }
      maybeFinishFile()
    } catch {
      // Any failure, including one in maybeFinishFile, is logged here rather than propagating from
      // periodic.
      case t: Throwable =>
        error(s"Cloud not create ${config.statType} ${config.fileExtension} stats file", t)
    }
  }

  def writeStatsToFile(stats: Iterable[(String, Double)],
                       writer: PrintWriter,
                       fileName: String,
                       eventTimestamp: Long): Unit

  /**
   * Returns the gauges to report. When the refresh time has passed, every gauge is
   * reported and the cache of previous values is replaced; otherwise only gauges whose
   * value has changed since the previous report are reported.
   *
   * A gauge is skipped when both its current and its previous value are zero,
   * so the same zero value is not reported repeatedly.
   */
  def getGauges(stats: StatsSummary) = {
    val shouldRefresh = refreshCacheTime <= Time.now
    // On refresh, || short-circuits, so valueHasChanged is skipped and the cache is replaced below
    // instead.
    val rawGauges = stats.gauges.filter { case metric @ (key, value) =>
      currentOrPreviousIsNonZero(key, value) && (shouldRefresh || valueHasChanged(metric))
    }
    val gauges = rawGauges map { case (key, value) =>
      // "disk_count" becomes "disk" before cleaning.
      val cleanKey = StatsSummary.cleanMetricName(key.replaceAll("_count", ""))
      (cleanKey, value)
    }

    if (shouldRefresh) {
      // Gauges dropped by the zero filter leave the cache, so their previous value then reads as
      // zero.
      previousGauges = rawGauges
      refreshCacheTime = Time.now + config.gaugeRefreshTime
    }

    gauges
  }

  /**
   * Between refreshes, a gauge going from 5 to 0 is reported once as 0; the next 0 has previous 0
   * and is skipped.
   */
  @inline private def currentOrPreviousIsNonZero(key: String, value: Double) = {
    value != 0 || previousGauges.getOrElse(key, 0d) != 0
  }

  @inline private def valueHasChanged(metric: (String, Double)): Boolean = {
    val (key, value) = metric
    val previousValue = previousGauges.get(key)
    val keep = !previousValue.contains(value)
    // Updating inside the filter makes the next call compare against this value, not the last
    // refresh's.
    if (keep) { previousGauges += metric }
    keep
  }

  /**
   * The dot is escaped because split takes a regex; "a.b.c" gives Seq("a", "b", "c").
   */
  def statNameParts(rawStatName: String): Seq[String] = rawStatName.split("\\.").toSeq
}
