package com.firebase.util.stats

import scala.collection.mutable

/**
 * Reports a collection's stats as seen since this listener's previous get: counters and histogram
 * metrics as the change since then, gauges and t-digest metrics as they are now. Each reporter
 * keeps its own listener, so reporters do not take data from each other.
 */
class StatsListener(collection: StatsCollection) {
  private val lastCounters = mutable.HashMap[Stat, Long]()
  private val lastHistograms = mutable.HashMap[Stat, Histogram]()

  def get(): StatsSummary = synchronized {
    val counters = collection.getCounters.map { case (stat, value) =>
      val delta = Stats.delta(lastCounters.getOrElse(stat, 0L), value)
      lastCounters(stat) = value
      stat -> delta
    }
    val metrics = collection.getHistogramMetrics.map { case (stat, histogram) =>
      val delta = lastHistograms.get(stat).fold(histogram)(histogram - _)
      lastHistograms(stat) = histogram
      stat -> delta.distribution
    } ++ collection.getTDigestMetrics.mapValues(_.distribution())
    StatsSummary(counters, metrics, collection.getGauges)
  }
}
