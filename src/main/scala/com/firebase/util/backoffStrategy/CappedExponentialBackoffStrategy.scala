/*
 * Exponential backoff with a ceiling: each step returns the current delay and a successor whose
 * delay is multiplied by the growth rate and clipped at the cap. Non-transient steps count the
 * retry cap down to zero, while transient steps keep it unchanged.
 */
package com.firebase.util.backoffStrategy

import scala.concurrent.duration._

case class CappedExponentialBackoffStrategy(initialDelay: FiniteDuration, delayGrowthRate: Double, delayCap: FiniteDuration,
  nonTransientRetriesCap: Int) extends TransientBackoffStrategy {

  // A rate below 1.0 would shrink delays, so construction throws IllegalArgumentException instead.
  require(delayGrowthRate >= 1.0, "Growth factor must be >= 1.0")

  def nextDelay: Option[(FiniteDuration, TransientBackoffStrategy)] = nonTransientRetriesCap match {
    case 0 => None
    // Example: 100ms, rate 2.0, cap 300ms gives 100ms, 200ms, 300ms, 300ms; the product is
    // truncated to whole nanoseconds.
    case x => Some(initialDelay ->
        CappedExponentialBackoffStrategy(delayCap min Duration.fromNanos((initialDelay.toNanos * delayGrowthRate).toLong), delayGrowthRate, delayCap, x - 1))
  }

  // Transient retries grow the delay but never use up the retry cap
  def nextTransientDelay: (FiniteDuration, TransientBackoffStrategy) = initialDelay ->
      CappedExponentialBackoffStrategy(delayCap min Duration.fromNanos((initialDelay.toNanos * delayGrowthRate).toLong), delayGrowthRate, delayCap, nonTransientRetriesCap)
}
