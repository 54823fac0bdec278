/*
 * A step gives a delay and the next strategy, or None to stop retrying.
 */
package com.firebase.util.backoffStrategy

import scala.concurrent.duration._

trait BackoffStrategy {
  def nextDelay: Option[(FiniteDuration, BackoffStrategy)]
}
