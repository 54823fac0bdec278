/*
 * Base for boolean leaves, which sizes them as JSON literals and orders them among other node
 * kinds. The companion picks the no-priority or with-priority subclass.
 */
package com.firebase.util.data

abstract class SnapshotBooleanNode(val value: Boolean) extends SnapshotLeafNode[Boolean] {
  /**
   * 4 bytes for the text true, 5 for false.
   */
  def valueByteCount: Long = if (value) 4L else 5L

  def valueBsonBytes: Long = 1L

  /**
   * Null and deferred nodes sort below booleans, and false sorts before true. Numbers, strings and
   * children nodes, including the max node, sort above.
   */
  override def compare(that: DataSnapshotNode): Int = that match {
    case (_: SnapshotBooleanNode) =>
      if (this.value == that.asInstanceOf[SnapshotBooleanNode].value) {
        0
      } else if (this.value) {
        1
      } else {
        -1
      }
    case (_: SnapshotDeferredValueNode) =>
      1
    case SnapshotNullNode =>
      1
    case (_: SnapshotChildrenNode) |
         (_: SnapshotDoubleNode) |
         (_: SnapshotLongNode) |
         (_: SnapshotStringNode) =>
      -1
  }
}

object SnapshotBooleanNode {
  def apply(value: Boolean): SnapshotBooleanNode = SnapshotBooleanNodeNoPriority(value)
  def apply(value: Boolean, priority: Option[PriorityLeaf]): SnapshotBooleanNode = priority match {
    case None      => apply(value)
    case Some(pri) => SnapshotBooleanNodeWithPriority(value, pri)
  }
}
