/*
 * Defines a closed set of write-size limits, each pairing a machine name with a target duration,
 * and lists them in one sequence that name lookups search.
 */
package com.firebase.core.metadata

import com.firebase.macros.Enumerator

import scala.concurrent.duration._

/** The values for write-size limits. */
sealed abstract class WriteSizeLimit(val name: String, target: Duration)

object WriteSizeLimit extends Enumerator[WriteSizeLimit] {
  case object Medium extends WriteSizeLimit("medium", 30.seconds)
  case object Unlimited extends WriteSizeLimit("unlimited", Duration.Inf)
  case object Small extends WriteSizeLimit("small", 10.seconds)
  case object Large extends WriteSizeLimit("large", 60.seconds)
  case object Tiny extends WriteSizeLimit("tiny", 1.seconds)

  final val all: Seq[WriteSizeLimit] = IndexedSeq(Medium, Tiny, Large, Unlimited, Small)

  /**
   * Scans all for an exact, case-sensitive name match, so "small" finds Small, while "Small" or an
   * unknown name yields None.
   */
  def fromName(name: String): Option[WriteSizeLimit] = all.find(_.name == name)
}
