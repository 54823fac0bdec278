/*
 * String leaf with no priority. Setting None returns the same instance, and Some builds the
 * with-priority variant.
 */
package com.firebase.util.data

import java.nio.charset.StandardCharsets

import com.firebase.util.memory.MemorySize

case class SnapshotStringNodeNoPriority(override val value: Array[Byte]) extends SnapshotStringNode(value) {
  final override def priority: Option[PriorityLeaf] = None

  final override def setPriority(priority: Option[PriorityLeaf]): SnapshotStringNode = priority match {
    case None => this
    case Some(pri) => SnapshotStringNodeWithPriority(value, pri)
  }

  final override def memorySize: Long = {
    MemorySize.SnapshotStringNodeShallow + MemorySize.stringSizer(value)
  }

  /**
   * Decodes the bytes as UTF-8, so the output shows text instead of an array reference.
   */
  override def toString = s"SnapshotStringNodeNoPriority(${new String(value, StandardCharsets.UTF_8)})"
}
