/*
 * Exposes one query range as a view by wrapping it in a CompoundQueryView built from a one-element
 * query set, which holds all the state. Data updates pass straight through to it unchanged.
 */
package com.firebase.core.namespace.view

import com.firebase.core.stats.NamespaceStats
import com.firebase.util.data.DataSnapshotNode
import com.firebase.util.data.IndexDefinition
import com.firebase.util.data.Query
import com.firebase.util.data.RenderConstraintPutRenderable
import com.firebase.util.data.RenderableSnapshot
import com.firebase.util.data.SparseSnapshotTree
import com.firebase.util.collections.path.Path

/*
  A SingleRangeView operates on a single constrained range within indexed data.
 */
class SingleRangeView(override val nsStats: NamespaceStats,
                      override val viewSpec: ViewSpec,
                      query: Query[_]) extends View {

  private[this] val compoundQuery = new CompoundQueryView(nsStats, viewSpec, Set(query))

  type InitialUpdateType = RenderConstraintPutRenderable
  override protected val index: IndexDefinition[_] = query.index

  override def processInitialData(data: DataSnapshotNode): InitialUpdateType = {
    // The compound view returns a merge; its child list is re-wrapped so the initial render goes
    // out as a put of the same children.
    val merge = compoundQuery.processInitialData(data)
    RenderableSnapshot.forPut(merge.childList)
  }

  def processDataUpdate(fullPath: Path,
                        relativePath: Path,
                        newData: SparseSnapshotTree,
                        completeData: DataSnapshotNode): Option[(Path, RenderableSnapshot)] =
    compoundQuery.processDataUpdate(fullPath, relativePath, newData, completeData)

}
