/*
 * Empty children node that compares above any node it isn't equal to.
 */
package com.firebase.util.data

object SnapshotMaxNode extends SnapshotChildrenNode(SnapshotChildren.Empty) {
  override def compare(that: DataSnapshotNode): Int = {
    if (this == that) 0 else 1
  }

  override def memorySize: Long = 0L
}
