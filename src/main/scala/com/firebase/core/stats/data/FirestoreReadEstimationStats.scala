/*
 * Estimates Firestore document reads for a snapshot by counting its top-level children that have
 * children of their own, then logs that count scaled by two multipliers. The implicit class adds
 * the logging call to NamespaceStats. The counting function unwraps range wrappers and snapshot
 * renderables before counting.
 */
package com.firebase.core.stats.data

import com.firebase.core.stats.NamespaceStats
import com.firebase.util.data.{SnapshotMergeRenderable, _}

import scala.annotation.tailrec

object FirestoreReadEstimationStats {

  implicit class FirestoreReadNamespaceStatsExtension(val nsStats: NamespaceStats) {

    def logFirestoreEstimationReadStats(snap: RenderableSnapshot, multiplier: Int, nonForgedMultiplier: Int): Unit = {
      // The count never drops below 1, so an all-leaf snapshot with multiplier 3 logs 3; four
      // non-leaf children with multiplier 2 log 8.
      val topLevelNonLeafChildren = math.max(1, countTopLevelNonLeafChildren(snap))
      nsStats.logFirestoreEstimationDocumentReadCount(topLevelNonLeafChildren * multiplier)
      nsStats.logFirestoreEstimationDocumentReadNonForgeCount(topLevelNonLeafChildren * nonForgedMultiplier)
    }

  }

  /**
   * Only the RangeRenderable case recurses. Constraint renderables count every listed child, leaf
   * or not.
   */
  @tailrec def countTopLevelNonLeafChildren(renderableSnapshot: RenderableSnapshot): Int = {
    renderableSnapshot match {
      case RangeRenderable(putRenderable: PutRenderable, _: CompoundHash) =>
        countTopLevelNonLeafChildren(putRenderable)
      case SparseMergeRenderable(childMap: SparseSnapshotTree.ChildMap) =>
        childMap.foldLeft(0)({
          case (prevCt, (_, snap)) =>
            if (snap.hasChildren) {
              prevCt + 1
            } else {
              prevCt
            }
        })
      case SnapshotMergeRenderable(children: SnapshotChildrenNode) =>
        countTopLevelNonLeafChildren(children)
      case SnapshotPutRenderable(data: DataSnapshotNode) =>
        countTopLevelNonLeafChildren(data)
      case RenderConstraintMergeRenderable(childList: List[NamedSnapshot]) =>
        childList.length
      case RenderConstraintPutRenderable(childList: List[NamedSnapshot]) =>
        childList.length
    }
  }

  /**
   * Walks children in key-index order and adds one for each child that has its own children.
   */
  private def countTopLevelNonLeafChildren(snapshotNode: DataSnapshotNode): Int = {
    var total: Int = 0
    snapshotNode.forEachChild(KeyIndex, (name: String, snap: DataSnapshotNode) => {
      if (snap.hasChildren) {
        total += 1
      }
    })
    total
  }

}
