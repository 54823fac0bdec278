/*
 * Long leaf that carries a priority. setPriority(None) returns the no-priority class, and the
 * memory size adds a pointer plus the priority's size.
 */
package com.firebase.util.data

import com.firebase.util.memory.MemorySize

case class SnapshotLongNodeWithPriority(override val value: Long, pri: PriorityLeaf) extends SnapshotLongNode(value) {
  final override def priority: Option[PriorityLeaf] = Some(pri)

  final override def setPriority(priority: Option[PriorityLeaf]): SnapshotLeafNode[Long] = priority match {
    case None => SnapshotLongNodeNoPriority(value)
    case Some(newPriority) => SnapshotLongNodeWithPriority(value, newPriority)
  }

  final override def memorySize: Long = MemorySize.SnapshotLongNodeShallow + MemorySize.PointerSize + pri.memorySize
}
