/*
 * String leaf that carries a priority. setPriority(None) returns the no-priority class, and
 * toString decodes the bytes as UTF-8.
 */
package com.firebase.util.data

import java.nio.charset.StandardCharsets

import com.firebase.util.memory.MemorySize

case class SnapshotStringNodeWithPriority(override val value: Array[Byte], pri: PriorityLeaf) extends SnapshotStringNode(value) {
  final override def priority: Option[PriorityLeaf] = Some(pri)

  final override def setPriority(priority: Option[PriorityLeaf]): SnapshotStringNode = priority match {
    case None => SnapshotStringNodeNoPriority(value)
    case Some(newPriority) => SnapshotStringNodeWithPriority(value, newPriority)
  }

  final override def memorySize: Long = {
    // Memory size adds a pointer and the priority's size to the shallow node size and the bytes.
    MemorySize.SnapshotStringNodeShallow + MemorySize.PointerSize + pri.memorySize + MemorySize.stringSizer(value)
  }

  override def toString = s"SnapshotStringNodeWithPriority(${new String(value, StandardCharsets.UTF_8)}, $pri)"
}
