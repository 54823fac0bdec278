/*
 * Double leaf with no priority. Setting None returns the same instance, and Some builds the
 * with-priority variant.
 */
package com.firebase.util.data

import com.firebase.util.memory.MemorySize

case class SnapshotDoubleNodeNoPriority(override val value: Double) extends SnapshotDoubleNode(value) {
  final override def priority: Option[PriorityLeaf] = None

  final override def setPriority(priority: Option[PriorityLeaf]): SnapshotLeafNode[Double] = priority match {
    case None => this
    case Some(newPriority) => SnapshotDoubleNodeWithPriority(value, newPriority)
  }

  override def memorySize: Long = MemorySize.SnapshotDoubleNodeShallow
}
