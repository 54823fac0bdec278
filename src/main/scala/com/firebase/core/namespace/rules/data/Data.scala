package com.firebase.core.namespace.rules.data

import java.nio.charset.StandardCharsets

import com.firebase.util.data.{DataSnapshotNode, ObjectSentinel, ShallowData}
import com.firebase.util.misc.StringHelpers.splitPathString

object Data {

  /*
   * Enumeration of all types that can be returned by value() and priority().
   */
  val Types = Array[java.io.Serializable](
    classOf[String],
    classOf[Double],
    classOf[Boolean],
    ObjectSentinel,
    null
  )
}

trait Data {

  private[data] def calcValue(): Any

  def calcPriority(): DataSnapshotNode

  def immediateChild(childName: String): Data

  def parent(): Option[Data]

  /**
   * Descends one key at a time. Keys a then b give immediateChild("a").immediateChild("b"). An
   * empty key list returns this.
   */
  def child(childPathString: String): Data = {
    // TODO: handle BadPath in splitPathString.
    val childPath = splitPathString(childPathString)
    var childData: Data = this
    for (childName <- childPath) {
      childData = childData.immediateChild(childName)
    }
    childData
  }

  /**
   * Get the value of this Data
   *
   * @return The value of the data.  Will be one of the elements in [[Data.Types]].  If
   *         ObjectSentinel is returned, it means the value is an Object, which can
   *         then be explored via .child().
   */
  def value(): Any = _value

  /**
   * Computed once per instance. Longs become Doubles so numbers have a single type, e.g. 3L
   * becomes 3.0. Byte arrays decode as UTF-8 strings.
   */
  private[this] lazy val _value: Any =
    calcValue() match {
      case l: java.lang.Long =>
        // Longs are exposed as Doubles.
        java.lang.Double.valueOf(l.doubleValue())
      case arr: Array[Byte] =>
        new String(arr, StandardCharsets.UTF_8)
      case x => x
    }

  /**
   * Get the priority of this Data
   *
   * @return The priority of the data. Will be one of the elements of [[Data.Types]].
   */
  def priority(): Any = _priority

  /**
   * Also computed once. The raw priority node is converted through ShallowData so it matches the
   * types value() returns.
   */
  private[this] lazy val _priority: Any = ShallowData(calcPriority()).asScala
}
