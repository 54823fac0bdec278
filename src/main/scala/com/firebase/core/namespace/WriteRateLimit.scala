/*
 * Limits per period for documents, bytes and event bytes; each per-tick rate divides a limit by
 * its period in whole seconds.
 */
package com.firebase.core.namespace

import scala.concurrent.duration._

case class WriteRateLimit(docLimit: Long,
                          docPeriod: FiniteDuration,
                          byteLimit: Long,
                          bytePeriod: FiniteDuration,
                          eventByteLimit: Long,
                          eventBytePeriod: FiniteDuration) {

  /**
   * Example: 600 docs per 60s gives 10 per tick; a period under one second counts as one.
   */
  final def docTokensPerTick: Long = {
    docLimit / scala.math.max(1, docPeriod.toSeconds)
  }

  final def byteTokensPerTick: Long = {
    byteLimit / scala.math.max(1, bytePeriod.toSeconds)
  }

  final def eventByteTokensPerTick: Long = {
    eventByteLimit / scala.math.max(1, eventBytePeriod.toSeconds)
  }
}
