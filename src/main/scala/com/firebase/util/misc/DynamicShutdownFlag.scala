/*
 * Runs code under a dynamically scoped shutdown flag: `using` installs a ShutdownFlag for one
 * block, and `ignoringShutdown` suppresses aborts within a block. `checkShutdown` throws when the
 * current flag reports shutdown unless suppressed; outside any block the flag is NEVER, and each
 * value reverts when its block exits.
 */
package com.firebase.util.misc

import com.firebase.util.logging.Logging

import scala.util.DynamicVariable

object DynamicShutdownFlag extends Logging {
  private val _shutdownFlag = new DynamicVariable[ShutdownFlag](ShutdownFlag.NEVER)
  private val _shouldIgnoreShutdown = new DynamicVariable[Boolean](false)

  def using[T](sf: ShutdownFlag)(fn: => T): T = {
    _shutdownFlag.withValue(sf) {
      fn
    }
  }

  def ignoringShutdown[T](fn: => T): T = {
    _shouldIgnoreShutdown.withValue(true) {
      fn
    }
  }

  private def shouldIgnoreShutdown = _shouldIgnoreShutdown.value

  /**
   * A shutdown with the override set only logs a warning, so the caller continues.
   */
  def checkShutdown() {
    if (_shutdownFlag.value.isShuttingDown) {
      if (!shouldIgnoreShutdown) {
        info("Aborting operation due to shutdown.")
        throw new OperationCancelledExceptionImpl()
      } else {
        warn("Ignoring shutdown flag due to override.")
      }
    }
  }

  case class OperationCancelledExceptionImpl() extends RuntimeException("Operation was cancelled.") with OperationCancelledException
}
