/*
 * Implements a view that never filters: initial data is wrapped as a put, and each update comes
 * back at the full path it arrived on, so callers always get Some.
 */
package com.firebase.core.namespace.view

import com.firebase.core.stats.NamespaceStats
import com.firebase.util.collections.path.Path
import com.firebase.util.data._

/**
 * A view that forwards every data update at its full path, unfiltered.
 */
class DefaultView(override val viewSpec: ViewSpec, override val nsStats: NamespaceStats) extends View {
  override protected val index = KeyIndex
  type InitialUpdateType = SnapshotPutRenderable

  override def processInitialData(data: DataSnapshotNode): InitialUpdateType = RenderableSnapshot.forPut(data)

  override def processDataUpdate(fullPath: Path, relativePath: Path,
                                 newData: SparseSnapshotTree, fakeData: DataSnapshotNode): Option[(Path, RenderableSnapshot)] = {
    // The relative path and fakeData are dropped; only the full path and the sparse new data reach
    // the result.
    processDataUpdateInternal(fullPath, relativePath, newData)
  }

  private[this] def processDataUpdateInternal(fullPath: Path, relativePath: Path,
                                              newData: SparseSnapshotTree): Option[(Path, RenderableSnapshot)] = {
    Some((fullPath, RenderableSnapshot.any(newData)))
  }
}
