/*
 * Deferred server-timestamp value node with an optional priority; setPriority builds a new node,
 * and compare treats all timestamp nodes as equal, orders them after increment nodes and before
 * every other node.
 */
package com.firebase.util.data

import com.firebase.util.data.ServerValues._

case class SnapshotServerTimestampValueNode(override val priority:Option[PriorityLeaf] = None)
  extends SnapshotDeferredValueNode(TIMESTAMP, priority)  {

  override def setPriority(priority: Option[PriorityLeaf]): SnapshotServerTimestampValueNode = new SnapshotServerTimestampValueNode(priority)

  override def compare(that: DataSnapshotNode): Int = {
    that match {
      case timestampVal:SnapshotServerTimestampValueNode  => 0
      case incrVal:SnapshotIncrementValueNode  => 1
      case _ => -1
    }
  }

}
