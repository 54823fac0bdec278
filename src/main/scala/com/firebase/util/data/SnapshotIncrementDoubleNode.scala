/*
 * Deferred increment with a Double delta. setPriority always builds a new node. compare orders it
 * only against other increments, by numeric delta, and places it before every other node.
 */
package com.firebase.util.data

case class SnapshotIncrementDoubleNode(
    override val delta: java.lang.Double,
    override val priority: Option[PriorityLeaf])
  extends SnapshotIncrementValueNode(ServerValues.INCREMENT, delta, priority) {

  override def setPriority(priority: Option[PriorityLeaf]) = {
    SnapshotIncrementDoubleNode(delta, priority)
  }

  override def compare(that: DataSnapshotNode): Int = {
    that match {
      case other: SnapshotIncrementLongNode =>
        java.lang.Double.compare(delta.toDouble, other.delta.toDouble)
      case other: SnapshotIncrementDoubleNode =>
        java.lang.Double.compare(delta.toDouble, other.delta.toDouble)
      case _ => -1   // All other leaf nodes are after us
    }
  }
}

object SnapshotIncrementDoubleNode {
  /**
   * Boxes the primitive delta so that the case-class constructor receives a java.lang.Double.
   */
  def apply(delta: Double, priority: Option[PriorityLeaf]): SnapshotIncrementDoubleNode =
    SnapshotIncrementDoubleNode(java.lang.Double.valueOf(delta), priority)
}
