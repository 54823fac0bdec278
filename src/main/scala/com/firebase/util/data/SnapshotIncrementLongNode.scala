/*
 * Deferred increment with a Long delta. setPriority always builds a new node, and it sorts before
 * every node that isn't an increment.
 */
package com.firebase.util.data

case class SnapshotIncrementLongNode(
    override val delta: java.lang.Long,
    override val priority: Option[PriorityLeaf])
  extends SnapshotIncrementValueNode(ServerValues.INCREMENT, delta, priority) {

  override def setPriority(priority: Option[PriorityLeaf]) = {
    SnapshotIncrementLongNode(delta, priority)
  }

  override def compare(that: DataSnapshotNode): Int = {
    that match {
      case other: SnapshotIncrementLongNode =>
        // Long deltas compare exactly. Against a Double delta, both sides are compared as doubles.
        java.lang.Long.compare(delta, other.delta)
      case other: SnapshotIncrementDoubleNode =>
        java.lang.Double.compare(delta.toDouble, other.delta.toDouble)
      case _ => -1   // All other leaf nodes are after us
    }
  }
}

object SnapshotIncrementLongNode {
  def apply(delta: Long, priority: Option[PriorityLeaf]): SnapshotIncrementLongNode =
    SnapshotIncrementLongNode(java.lang.Long.valueOf(delta), priority)
}
