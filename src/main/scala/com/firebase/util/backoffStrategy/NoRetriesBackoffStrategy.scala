/*
 * Stops at once: nextDelay is always None, so no retry happens.
 */
package com.firebase.util.backoffStrategy

import scala.concurrent.duration._

case object NoRetriesBackoffStrategy extends BackoffStrategy {
  val nextDelay: Option[(FiniteDuration, BackoffStrategy)] = None
}
