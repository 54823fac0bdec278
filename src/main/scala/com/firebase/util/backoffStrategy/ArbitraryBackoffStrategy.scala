/*
 * Yields the given delays in order, each step keeping the rest; an empty list stops retrying.
 */
package com.firebase.util.backoffStrategy

import scala.concurrent.duration._

case class ArbitraryBackoffStrategy(delays: List[FiniteDuration]) extends BackoffStrategy {
  def nextDelay = delays match {
    case Nil => None
    case delay :: tail => Some(delay -> ArbitraryBackoffStrategy(tail))
  }
}
