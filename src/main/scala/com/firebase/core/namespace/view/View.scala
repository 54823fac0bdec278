package com.firebase.core.namespace.view

import com.firebase.core.stats.NamespaceStats
import com.firebase.util.collections.path.Path
import com.firebase.util.data.{InitialRenderable, DataSnapshotNode, IndexDefinition, RenderableSnapshot, SparseSnapshotTree}
import com.firebase.util.logging.Logging
import scala.concurrent.duration._

trait View extends Logging {

  type InitialUpdateType <: InitialRenderable
  /**
   * Memoized hash of the rendered view; notifyOfDataUpdate clears it on every data change.
   */
  private var _dataHashCache: Option[String]  = None

  protected def nsStats: NamespaceStats

  protected def index: IndexDefinition[_]

  private[view] def viewSpec: ViewSpec

  protected def viewPath: Path = viewSpec.path

  def getHash(nsStats: NamespaceStats, initialData: InitialUpdateType): String = {
    // A cached hash is returned regardless of the initialData passed in.
    _dataHashCache.getOrElse {
      val hash = nsStats.timeHashOperation(initialData.hash())
      _dataHashCache = Some(hash)
      hash
    }
  }

  protected def requireIndex(snap: DataSnapshotNode): DataSnapshotNode = {
    // Unindexed data is reported (at most once per interval) and indexed on the fly
    if (!snap.isIndexed(index)) {
      // Logged at most once per 10 minutes so a steady stream of unindexed data does not flood the
      // log.
      nsStats.doOncePer(10.minutes)(error(s"Found unexpected, unindexed data for view $viewSpec", new IllegalStateException()))("tYDQw/YcJhpGuqDg8mRrvPchEpQ=")
      snap.indexed(index)
    } else {
      snap
    }
  }

  def notifyOfDataUpdate(nsStats: NamespaceStats,
                         fullPathToDataChange: Path,
                         relativePathToDataChange: Path,
                         newData: SparseSnapshotTree,
                         completeData: DataSnapshotNode): Option[(Path, RenderableSnapshot)] = {
    // Cleared before processing, even when the update yields nothing, so the next getHash
    // recomputes.
    _dataHashCache = None
    nsStats.timeQueryOperation {
      processDataUpdate(fullPathToDataChange, relativePathToDataChange, newData, completeData)
    }
  }

  /**
   * Renders the initial data of the view.
   */
  def processInitialData(data: DataSnapshotNode): InitialUpdateType

  /**
   * Processes a data change and returns the update to send, if any.
   *
   * @param fullPath Absolute path to the location of the data change
   * @param relativePath Path to the data change from the root of this subtree
   * @param newData The data that was updated (as a sparse snapshot tree). Can be queried at relative paths.
   * @param completeData Root of the subtree
   */
  def processDataUpdate(fullPath: Path,
                        relativePath: Path,
                        newData: SparseSnapshotTree,
                        completeData: DataSnapshotNode): Option[(Path, RenderableSnapshot)]

}
