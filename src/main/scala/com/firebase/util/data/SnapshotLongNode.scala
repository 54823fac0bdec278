/*
 * Base for long leaves. JSON size comes from counting digits, equality and hashing match double
 * leaves of the same numeric value, and ordering is defined against other node kinds.
 */
package com.firebase.util.data

abstract class SnapshotLongNode(val value: Long) extends SnapshotLeafNode[Long] {

  def valueByteCount: Long = {
    // Digit count plus one byte for a minus sign, so -123 gives 4.
    DataSnapshotNode.sizeLong(value)
  }

  def valueBsonBytes: Long = 8L

  override def equals(that: Any): Boolean = {
    that match {
      case other: SnapshotLongNode    => value == other.value && priority == other.priority
      case other: SnapshotDoubleNode  => value.toDouble == other.value && priority == other.priority
      case _                          => false
    }
  }

  /**
   * Hashes the value as a double, with the same formula as double leaves, so that leaves equal
   * across the two types hash alike.
   */
  override def hashCode = value.toDouble.hashCode() * 37 + priority.hashCode

  /**
   * Long against long uses the exact Long.compare. Against a double, the long is converted to
   * double first.
   */
  override def compare(that: DataSnapshotNode): Int = {
    that match {
      case SnapshotNullNode => 1
      case (_: SnapshotBooleanNode) |
           (_: SnapshotDeferredValueNode)      => 1
      case _: SnapshotChildrenNode => -1
      case _: SnapshotStringNode => -1
      case other: SnapshotDoubleNode =>
        java.lang.Double.compare(value.toDouble, other.value)
      case other: SnapshotLongNode =>
        java.lang.Long.compare(value, other.value)
    }
  }
}

object SnapshotLongNode {
  def apply(value: Long): SnapshotLongNode = SnapshotLongNodeNoPriority(value)
  def apply(value: Long, priority: Option[PriorityLeaf]): SnapshotLongNode = priority match {
    case None      => apply(value)
    case Some(pri) => SnapshotLongNodeWithPriority(value, pri)
  }
}
