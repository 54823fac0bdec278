package com.firebase.util.stats

import scala.collection.Map

/**
  * A class representing the current values of a set of stats. This has three
  * distinct types of stats:
  *
  * counter: a value that just goes up and never down; you can calculate rates
  *          from the value by calculating delta/time
  *
  * metric: a value that gets reset at some fixed interval with statistical
  *         data (average, median, etc.) calculated from values seen during the
  *         interval
  *
  * gauge: a point in time value that can go up or down arbitrarily
  */
case class StatsSummary(
  counters: Map[Stat, Long],
  metrics: Map[Stat, Distribution],
  gauges: Map[Stat, Double]) {

  /**
   * Counters at zero or below are dropped, and each name ends in exactly one "_count": "req" and
   * "req_count" both become "req_count". replaceAll strips it anywhere, so "a_count_b" becomes
   * "a_b_count".
   */
  def getCounters(): Map[Stat, Double] = {
    // explicitly cast counters to Double to eliminate an edge case where
    // this would become Map[Stat, AnyVal]
    cleanMetricNames(counters.filter { case (_, value) => value > 0 }
      .map { case (key, value) =>
             new Stat(key.label, key.name.replaceAll("_count", "") + "_count") -> value.toDouble
           })
  }

  def getGauges(): Map[Stat, Double] = {
    cleanMetricNames(gauges.filter { case (_, value) => value > 0 }
      .map {
        case (key, value) =>
          new Stat(key.label, key.name.replaceAll("_count", "")) -> value
      })
  }

  def getMetrics(): Map[Stat, Double] = {
    cleanMetricNames(metrics.filter { case (_, distribution) => distribution.count > 0 }
      .flatMap { case (key, distribution) =>
                 distribution.toMap.map { case (subkey, value) =>
                                            new Stat(key.label, key.name + "_metric_" + subkey) -> value
                                        }
               })
  }

  private def cleanMetricNames(stats: Map[Stat, Double]): Map[Stat, Double] = {
    stats.map { case (key, value) =>
      new Stat(key.label, StatsSummary.cleanMetricName(key.name)) -> value
    }
  }

  /**
   * Gauges holding whole numbers are emitted as Long, so 3.0 becomes 3 while 2.5 stays a Double.
   */
  def toMap: Map[String, Any] = {
    // convert whole floats to longs
    val jsonGauges = Map() ++ gauges.map { case (k, v) => if (v.toLong.toDouble == v.toDouble) (k, v.toLong) else (k ,v) }

    Map("counters" -> counters,
        "metrics"  -> metrics.mapValues{ _.toMap },
        "gauges"   -> jsonGauges)
  }
}

object StatsSummary {
  /**
   * "jvm_Heap/used mb" becomes "jvm.heap.used_mb". The jvm_ prefix is matched before lowercasing,
   * so "JVM_x" ends up as "jvm_x".
   */
  def cleanMetricName(statName: String): String = {
    statName.replaceAll(":", "_").replaceAll("/", ".").replaceAll(" ", "_")
      .replaceAll("^jvm_", "jvm.").toLowerCase
  }
}
