/*
 * Boolean leaf that carries a priority. Clearing it falls back to the no-priority class, and the
 * memory size adds a pointer plus the priority's own size.
 */
package com.firebase.util.data

import com.firebase.util.memory.MemorySize

case class SnapshotBooleanNodeWithPriority(override val value: Boolean, pri: PriorityLeaf) extends SnapshotBooleanNode(value) {
  final override def setPriority(priority: Option[PriorityLeaf]): SnapshotBooleanNode = priority match {
    case None => SnapshotBooleanNodeNoPriority(value)
    case Some(newPriority) => SnapshotBooleanNodeWithPriority(value, newPriority)
  }

  final override def priority: Option[PriorityLeaf] = Some(pri)

  final override def memorySize: Long = MemorySize.SnapshotBooleanNodeShallow + MemorySize.PointerSize + pri.memorySize
}
