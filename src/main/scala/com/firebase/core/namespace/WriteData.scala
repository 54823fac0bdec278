package com.firebase.core.namespace

import com.firebase.util.collections.path.Path
import com.firebase.util.data.SparseSnapshotTree

/**
 * Lazy, so pushDown runs only on the first read of sparse, then is cached.
 */
case class WriteData(path: Path, leaf: SparseSnapshotTree) {
  // The leaf pushed down to the write's path.
  lazy val sparse: SparseSnapshotTree = leaf.pushDown(path)
}
