package com.firebase.util.misc

/**
 * A flag that one thread turns on or off and others read, such as a signal to suspend a running
 * query.
 */
class BooleanSwitch {
  @volatile private var on = false

  def isOn: Boolean = on

  def set(value: Boolean): Unit = on = value
}
