/*
 * Summary statistics of a sample; EMPTY is all zeros. When count is zero, toMap and toString
 * expose only count, and toString lists keys alphabetically with six decimals.
 */
package com.firebase.util.stats

object Distribution {
  val EMPTY = new Distribution(0, 0, 0, 0, 0, 0, 0, 0, 0)
}

case class Distribution(count: Long, sum: Double, minimum: Double, maximum: Double, average: Double, p50: Double, p90: Double, p99: Double, p95: Double) {
  override def toString: String = {
    val out = toMap
    out.keys.toSeq.sorted.map(key => f"$key=${out(key)}%f").mkString("(", ", ", ")")
  }

  def toMap: collection.Map[String, Double] = if (count == 0L) {
    collection.Map[String, Double]("count" -> count.toDouble)
  } else {
    collection.Map[String, Double](
      "count" -> count.toDouble,
      "sum" -> sum,
      "maximum" -> maximum,
      "minimum" -> minimum,
      "average" -> average.toLong.toDouble,
      "p50" -> p50,
      "p90" -> p90,
      "p95" -> p95,
      "p99" -> p99)
  }
}
