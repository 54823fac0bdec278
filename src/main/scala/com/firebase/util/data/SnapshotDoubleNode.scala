/*
 * Base for double leaves. It estimates JSON size by magnitude, treats a long leaf with the same
 * numeric value and priority as equal, and orders numbers against other node kinds.
 */
package com.firebase.util.data

abstract class SnapshotDoubleNode(val value: Double) extends PriorityLeaf with SnapshotLeafNode[Double] {

  /**
   * Coarse size estimate by magnitude bucket, ranging from 3 to 8. For example, 42.5 falls in the
   * above-9 bucket and gives 4, and -5 also gives 4.
   */
  def valueByteCount: Long = {
    if (value > 99999) {
      8
    } else if (value > 9999) {
      7
    } else if (value > 999) {
      6
    } else if (value > 99) {
      5
    } else if (value > 9) {
      4
    } else if (value >= 0) {
      3
    } else if (value > -10) {
      4
    } else if (value > -100) {
      5
    } else if (value > -1000) {
      6
    } else if (value > -10000) {
      7
    } else {
      8
    }
  }

  def valueBsonBytes: Long = 8L

  /**
   * Equality crosses to long leaves, so 3.0 equals a long leaf 3 with the same priority.
   */
  override def equals(that: Any): Boolean = {
    that match {
      case other: SnapshotLongNode    => value == other.value.toDouble && priority == other.priority
      case other: SnapshotDoubleNode  => value == other.value && priority == other.priority
      case _                          => false
    }
  }

  override def hashCode = value.hashCode * 37 + priority.hashCode

  /**
   * Null, boolean and deferred nodes sort below, and strings and children above. Numbers use
   * Double.compare, so -0.0 sorts before 0.0 and NaN sorts after every other number.
   */
  override def compare(that: DataSnapshotNode): Int = {
    that match {
      case SnapshotNullNode => 1
      case (_: SnapshotBooleanNode) |
           (_: SnapshotDeferredValueNode)      => 1
      case _: SnapshotChildrenNode => -1
      case _: SnapshotStringNode => -1
      case other: SnapshotDoubleNode =>
        java.lang.Double.compare(value, other.value)
      case other: SnapshotLongNode =>
        java.lang.Double.compare(value, other.value.toDouble)
    }
  }
}

object SnapshotDoubleNode {
  def apply(value: Double): SnapshotDoubleNode = SnapshotDoubleNodeNoPriority(value)

  def apply(value: Double, priority: Option[PriorityLeaf]): SnapshotDoubleNode = priority match {
    case None      => apply(value)
    case Some(pri) => SnapshotDoubleNodeWithPriority(value, pri)
  }
}
