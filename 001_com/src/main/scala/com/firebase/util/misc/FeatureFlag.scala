package com.firebase.util.misc

import com.firebase.util.misc.StringHelpers._

abstract class FeatureFlag[T](o: T) {
  var _value: T = o
  def value(): T = _value

  def set[S](newValue: T): Unit = {
    _value = newValue
  }

  /**
   * Object names end in "$", which is stripped before lowering the first letter: object MaxRetries
   * gives "MaxRetries$", then "maxRetries".
   */
  final val name: String = getClass.getSimpleName.replaceAllLiterally("$", "").pascalToCamel
}

object FeatureFlag {
  abstract class BooleanFlag(default: Boolean) extends FeatureFlag(default)
  abstract class IntFlag(default: Int) extends FeatureFlag(default)
  abstract class LongFlag(default: Long) extends FeatureFlag(default)

}
