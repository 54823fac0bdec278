/*
 * Boolean leaf with no priority. Setting None returns this same instance, and setting Some builds
 * the with-priority variant.
 */
package com.firebase.util.data

import com.firebase.util.memory.MemorySize

case class SnapshotBooleanNodeNoPriority(override val value: Boolean) extends SnapshotBooleanNode(value) {
  final override def setPriority(priority: Option[PriorityLeaf]): SnapshotBooleanNode = priority match {
    case None => this
    case Some(newPriority) => SnapshotBooleanNodeWithPriority(value, newPriority)
  }

  final override def priority: Option[PriorityLeaf] = None

  final override def memorySize: Long = MemorySize.SnapshotBooleanNodeShallow
}
