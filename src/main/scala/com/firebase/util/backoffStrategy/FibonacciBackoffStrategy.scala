/*
 * A fixed five-step schedule of 1, 1, 2, 3 and 5 seconds, then stops.
 */
package com.firebase.util.backoffStrategy

import scala.concurrent.duration._

object FibonacciBackoffStrategy extends ArbitraryBackoffStrategy(
  1.second :: 1.second :: 2.seconds :: 3.seconds :: 5.seconds :: Nil
)
