package com.firebase.util.stats

import java.util.concurrent.atomic.AtomicLong

import com.firebase.util.logging.Logging

import scala.collection.Map

trait StatsProvider extends Logging {

  /**
   * Negative data points are logged and dropped, never recorded.
   */
  def addMetric(name: Stat, value: Double): Unit =
    if (value >= 0) getBlockingHistogramMetric(name).add(value)
    else warn(s"Tried to add a negative data point: " + name)

  def addTDigestMetric(name: Stat, value: Double): Unit = {
    if (value >= 0) getTDigestMetric(name).add(value)
    else warn(s"Tried to add a negative data point: " + name)
  }

  /**
   * Returns the counter's value after adding; a negative count lowers it.
   */
  def incr(name: Stat, count: Long): Long = getCounter(name).addAndGet(count)

  /**
   * Gives an AtomicLong that can be used to set an arbitrary counter value with
   * get(), incrementAndGet(), compareAndSet(), etc.
   * <p>
   * This is useful if you want to increment an existing counter and then
   * decrement it when some other event occurs (eg, a service starts up and you
   * want a counter of how many are currently up).
   */
  protected def getCounter(name: Stat): AtomicLong

  def getBlockingHistogramMetric(name: Stat): Metric

  def getTDigestMetric(name: Stat): Metric

  protected def getCounters(): Map[Stat, Long]

  protected def getHistogramMetrics(): Map[Stat, Histogram]

  protected def getGauges(): Map[Stat, Double]

  /**
   * Metrics come only from getHistogramMetrics, each reduced to its distribution; counters and
   * gauges pass through unchanged.
   */
  def get(): StatsSummary =
    StatsSummary(getCounters(), getHistogramMetrics().mapValues(_.distribution), getGauges())
}
