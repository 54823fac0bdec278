/*
 * Merge renderable built from a map of child names to sparse trees.
 */
package com.firebase.util.data

import com.firebase.util.collections.path.Path._

/**
 * The merge data that the server expects
 */
case class SparseMergeRenderable(childMap: Map[String, SparseSnapshotTree]) extends MergeRenderable {
  override def isEmpty: Boolean = childMap.isEmpty

  override def byteCount: Long = childMap.foldLeft(0L) { (total, entry) =>
    // Per entry: key length, padding, plus the subtree's own byteCount.
    total + entry._1.length + JSON_OBJECT_PADDING + entry._2.byteCount
  }
}
