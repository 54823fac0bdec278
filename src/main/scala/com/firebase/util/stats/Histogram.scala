package com.firebase.util.stats

/**
 * Counts data points in buckets whose bounds grow by about 10%, so a percentile read from the
 * buckets is off by at most that much. Not thread-safe; BlockingHistogramMetric guards it.
 */
class Histogram private (val buckets: Array[Long], var count: Long, var sum: Double) {

  def this() = this(new Array[Long](Histogram.bucketLimits.length), 0L, 0d)

  def add(n: Double): Unit = {
    buckets(Histogram.bucketIndex(n)) += 1
    count += 1
    sum += n
  }

  /**
   * The data points added since other was copied from this histogram.
   */
  def -(other: Histogram): Histogram =
    new Histogram(buckets.indices.map(i => buckets(i) - other.buckets(i)).toArray, count - other.count, sum - other.sum)

  override def clone(): Histogram = new Histogram(buckets.clone(), count, sum)

  /**
   * The upper bound of the bucket holding the data point at quantile q; the last bucket has no
   * upper bound, so its lower one is used.
   */
  def percentile(q: Double): Double = {
    val rank = math.max(1L, math.ceil(q * count).toLong)
    var seen = 0L
    var i = 0
    while (i < buckets.length - 1 && seen + buckets(i) < rank) {
      seen += buckets(i)
      i += 1
    }
    if (i < buckets.length - 1) Histogram.bucketLimits(i) else Histogram.bucketLimits(i - 1)
  }

  def distribution: Distribution =
    if (count == 0) Distribution.EMPTY
    else Distribution(count, sum, percentile(0), percentile(1), sum / count,
                      percentile(0.5), percentile(0.9), percentile(0.99), percentile(0.95))
}

object Histogram {
  /**
   * Upper bounds (inclusive) of each bucket, 0 first, then growing by about 10% up to Int.MaxValue;
   * the last bucket takes everything larger.
   */
  private[stats] val bucketLimits: Array[Double] =
    (Iterator.iterate(0d)(b => math.max(b + 1, math.floor(b * 1.1))).takeWhile(_ < Int.MaxValue) ++
      Iterator(Double.PositiveInfinity)).toArray

  private[stats] def bucketIndex(n: Double): Int = {
    val i = java.util.Arrays.binarySearch(bucketLimits, n)
    if (i >= 0) i else -i - 1
  }
}
