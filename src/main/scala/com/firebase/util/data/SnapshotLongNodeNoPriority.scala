/*
 * Long leaf with no priority. Setting None returns the same instance, and Some builds the
 * with-priority variant.
 */
package com.firebase.util.data

import com.firebase.util.memory.MemorySize

case class SnapshotLongNodeNoPriority(override val value: Long) extends SnapshotLongNode(value) {
  final override def priority: Option[PriorityLeaf] = None

  final override def setPriority(priority: Option[PriorityLeaf]): SnapshotLeafNode[Long] = priority match {
    case None => this
    case Some(newPriority) => SnapshotLongNodeWithPriority(value, newPriority)
  }

  override def memorySize: Long = MemorySize.SnapshotLongNodeShallow
}
