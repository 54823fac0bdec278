package com.firebase.util.data

/**
 * Emptiness, size and hash all come straight from the wrapped children node.
 */
case class SnapshotMergeRenderable(children: SnapshotChildrenNode) extends InitialRenderable with MergeRenderable {
  /**
   * Returns true if this renderable is an empty update
   */
  override def isEmpty: Boolean = children.isEmpty

  /**
   * The approximate number of bytes when serialized
   */
  override def byteCount: Long = children.byteCount

  override def hash: String = children.hash

}
