/*
 * Double leaf that carries a priority. setPriority(None) returns the no-priority class, and the
 * memory size adds a pointer plus the priority's size.
 */
package com.firebase.util.data

import com.firebase.util.memory.MemorySize

case class SnapshotDoubleNodeWithPriority(override val value: Double, pri: PriorityLeaf) extends SnapshotDoubleNode(value) {
  final override def priority: Option[PriorityLeaf] = Some(pri)

  final override def setPriority(priority: Option[PriorityLeaf]): SnapshotLeafNode[Double] = priority match {
    case None => SnapshotDoubleNodeNoPriority(value)
    case Some(newPriority) => SnapshotDoubleNodeWithPriority(value, newPriority)
  }

  override def memorySize: Long = MemorySize.SnapshotDoubleNodeShallow + MemorySize.PointerSize + pri.memorySize
}
