/*
 * Marks leaf values that can act as a priority, and converts any node into one where possible.
 * Long leaves become doubles and every other node kind gives None.
 */
package com.firebase.util.data

import com.firebase.util.memory.MemorySize

/**
 * A PriorityLeaf is a SnapshotLeafNode that can be a priority.
 */
trait PriorityLeaf extends MemorySize {
  /**
   * This is a plain cast, so it relies on every implementer also being a SnapshotLeafNode.
   */
  def asLeafNode: SnapshotLeafNode[_] = this.asInstanceOf[SnapshotLeafNode[_]]
}

object PriorityLeaf {
  def apply(node: DataSnapshotNode): Option[PriorityLeaf] = {
    node match {
      // A long priority of 5 is stored as the double 5.0.
      case l: SnapshotLongNode   => Some(SnapshotDoubleNode(l.value.toDouble))
      case d: SnapshotDoubleNode => Some(d)
      case s: SnapshotStringNode => Some(s)
      case _                     => None
    }
  }
}
