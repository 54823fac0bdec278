/*
 * Retries at a fixed interval, counting retryCap down by one each step and stopping at zero.
 */
package com.firebase.util.backoffStrategy

import scala.concurrent.duration._

case class EvenBackoffStrategy(interval: FiniteDuration, retryCap: Int) extends BackoffStrategy {
  def nextDelay: Option[(FiniteDuration, BackoffStrategy)] = retryCap match {
    case 0 => None
    case x => Some(interval -> EvenBackoffStrategy(interval, x - 1))
  }
}
