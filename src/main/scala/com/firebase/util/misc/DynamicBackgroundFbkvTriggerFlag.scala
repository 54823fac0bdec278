/*
 * Holds a per-thread boolean flag that stays false unless a using block sets it.
 */
package com.firebase.util.misc

import com.firebase.util.logging.Logging

import scala.util.DynamicVariable

object DynamicBackgroundFbkvTriggerFlag extends Logging {

  private val _backgroundFlag: DynamicVariable[Boolean] = new DynamicVariable(false)

  /**
   * The prior value comes back once fn finishes or throws.
   */
  def using[T](f: Boolean)(fn: => T): T = {
    //noinspection ScalaStyle
    _backgroundFlag.withValue(f) {
      fn
    }
  }
}
