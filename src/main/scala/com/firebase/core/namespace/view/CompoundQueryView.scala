/*
 * Tracks which children a set of queries selects from indexed snapshot data and turns changes into
 * merge renderables. Each query extracts a render range, the ranges are merged, and
 * RenderableSnapshot.constrainData picks the children in view. Each successful constrain updates
 * relevantChildren and cachedWindow, which later calls reuse.
 */
package com.firebase.core.namespace.view

import com.firebase.core.stats.NamespaceStats
import com.firebase.util.collections.RenderRange
import com.firebase.util.collections.path.Path
import com.firebase.util.data._

class CompoundQueryView(override val nsStats: NamespaceStats, override val viewSpec: ViewSpec, querySet: QuerySet) extends View {
  type InitialUpdateType = RenderConstraintMergeRenderable

  override protected val index: IndexDefinition[_] = viewSpec.index

  type SnapshotRenderRange = RenderRange[NamedSnapshot]

  var relevantChildren: List[NamedSnapshot] = List[NamedSnapshot]()
  /**
   * Last initial update built from the in-view children; once set, processInitialData returns it
   * instead of recomputing.
   */
  var cachedWindow: Option[InitialUpdateType] = None

  override def processInitialData(initialData: DataSnapshotNode): InitialUpdateType = {
    cachedWindow.getOrElse({
      val indexedInitialData = requireIndex(initialData)
      this.processOverwrite(indexedInitialData) match {
        case Some(constrainResult) =>
          RenderableSnapshot forMerge constrainResult.inView
        case None =>
          // constrainData gave no result, so an empty range is cached and later initial-data calls
          // return it too.
          val initialDataUpdate = InitialDataUpdate.emptyRange
          cachedWindow = Some(initialDataUpdate)
          initialDataUpdate
      }
    })
  }

  /**
   * IMPORTANT NOTE: the "dataSnapshot" must be indexed before being passed in.
   *
   * @param dataSnapshot The snapshot to constrain
   * @return the result of the constraining
   */
  private def processOverwrite(dataSnapshot: DataSnapshotNode): Option[ConstrainResult] = {
    assert(dataSnapshot isIndexed index, "This snapshot should be indexed at the public entry points to this class")

    val rangeList = calculateRangeList(dataSnapshot)
    // This is simulating a change on *everything*, meaning we should get all the children that are either
    // in the window or out of the window.
    val changedSnap = new SparseSnapshotTree(Right(Map.empty[String, SparseSnapshotTree])) {
      override def childIsDefined(child: String) = true
    }
    RenderableSnapshot.constrainData(dataSnapshot,
      relevantChildren,
      rangeList,
      changedSnap,
      index).map((result) => {

        // Passed to the next constrainData call as the previous in-view children.
        relevantChildren = result.inView
        val initialDataUpdate = RenderableSnapshot forMerge result.inView

        cachedWindow = Some(initialDataUpdate)
        result
      })
  }

  private def calculateRangeList(fullData: DataSnapshotNode): List[SnapshotRenderRange] = {
    fullData match {
      // Leaves and null nodes have no children, so no query range applies.
      case l: SnapshotLeafNode[_] => List()
      case SnapshotNullNode => List()
      case s: SnapshotChildrenNode => {
        // Each query extracts its own range from the children, and addRange folds them one by one
        // into a single accumulated list.
        querySet.map(_.extractRange(s.children))
          .foldLeft(List[SnapshotRenderRange]())((accum, range) =>
          RenderRangeList(accum).addRange(range)
        )
      }
    }
  }

  override def processDataUpdate(fullPath: Path,
                                        relativePath: Path,
                                        newData: SparseSnapshotTree,
                                        completeData: DataSnapshotNode): Option[(Path, RenderableSnapshot)] = {
    val indexedCompleteData = requireIndex(completeData)
    newData.value match {
      // A Left value at the query root itself stands for the whole data, so everything is
      // reconstrained and the update is reported at fullPath.
      case Left(root) if relativePath.isEmpty => {
        processOverwrite(indexedCompleteData).map({ case constrainResult => (fullPath, RenderableSnapshot forMerge constrainResult.relevantUpdates) })
      }
      case _ => {
        // Strips relativePath's length from the end of fullPath to get the query root; e.g.
        // lengths 5 and 2 keep the first 3 segments.
        val queryPath = fullPath.take(fullPath.length - relativePath.length)

        val rangeList = calculateRangeList(indexedCompleteData)
        val changedSnap = if (relativePath.nonEmpty) {
          var snap = SparseSnapshotTree.empty
          // Need to push down
          newData.pushDown(relativePath).foreach({ case (path, data) => {
            snap = snap.set(path, data)
          }})
          snap
        } else {
          newData
        }

        RenderableSnapshot.constrainData(indexedCompleteData, relevantChildren, rangeList, changedSnap, index)
          .map({result => {
            relevantChildren = result.inView
            val initialDataUpdate = RenderableSnapshot forMerge result.inView
            // Same state update as processOverwrite, but the updates are returned at queryPath.
            cachedWindow = Some(initialDataUpdate)
            (queryPath, RenderableSnapshot forMerge result.relevantUpdates)
          }})
      }
    }
  }
}
