package com.firebase.util.misc

import com.firebase.util.misc.StringHelpers._

abstract class FeatureFlag[T](o: T) {
  var _value: T = o
  def value(): T = _value

  /**
   * Takes the value in any form whose string parses as T, e.g. 5 or "5" for an IntFlag, so values
   * from JSON or a config map can be set; a value that does not parse throws.
   */
  def set(newValue: Any): Unit = {
    _value = parse(newValue.toString)
  }

  protected def parse(s: String): T

  /**
   * Sets the flag from the entry "features.<name>" of the map, if present.
   */
  def read(map: Map[String, String]): Unit = map.get(s"features.$name").foreach(set)

  /**
   * Object names end in "$", which is stripped before lowering the first letter: object MaxRetries
   * gives "MaxRetries$", then "maxRetries".
   */
  final val name: String = getClass.getSimpleName.replaceAllLiterally("$", "").pascalToCamel
}

object FeatureFlag {
  abstract class BooleanFlag(default: Boolean) extends FeatureFlag(default) {
    override protected def parse(s: String): Boolean = s.toBoolean
  }
  abstract class IntFlag(default: Int) extends FeatureFlag(default) {
    override protected def parse(s: String): Int = s.toInt
  }
  abstract class LongFlag(default: Long) extends FeatureFlag(default) {
    override protected def parse(s: String): Long = s.toLong
  }

}
