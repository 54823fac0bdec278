package com.firebase.util.backoffStrategy

import scala.concurrent.duration._

/* Can be used for cases where we will retry forever for certain failures, but have a capped number of retries
 * for other non-transient failures.
 */
trait TransientBackoffStrategy extends BackoffStrategy {
  /**
   * The narrowed return type keeps transient retries available after each step; nextTransientDelay
   * never ends the sequence.
   */
  override def nextDelay: Option[(FiniteDuration, TransientBackoffStrategy)]
  def nextTransientDelay: (FiniteDuration, TransientBackoffStrategy)
}
