/*
 * Keeps the views of a namespace in a path-indexed tree, where each node holds a map from ViewKey
 * to View, and keeps the view and location counts in nsStats in step with it. addView and
 * removeView maintain the tree. handleNewListen sends a new listener its initial data unless the
 * client's hash shows it already has it. notifyOfDataUpdate walks every cached data path and
 * passes a change to the views and listeners on and below the change path, summing clients reached
 * and bytes sent. innerTree is reassigned after each set or removed call, and reset clears both
 * the tree and the counts.
 */
package com.firebase.core.namespace.view

import com.firebase.core.namespace.{ListenHash, ListenSpec, TaggedListen, UnTaggedListen}
import com.firebase.core.stats.data.FirestoreReadEstimationStats.FirestoreReadNamespaceStatsExtension
import com.firebase.core.stats.{GlobalStats, NamespaceStats}
import com.firebase.util.collections.path.{Path, PathHelpers}
import com.firebase.util.collections.tree.Tree
import com.firebase.util.data.{DataSnapshotNode, PutRenderable, RangeRenderable, RenderableSnapshot, SparseSnapshotTree}
import com.firebase.util.logging.Logging
import com.firebase.util.memory.CanSize
import com.google.common.annotations.VisibleForTesting

/**
 * Pairs a listener with its listen spec; the two case classes fix whether that spec is tagged or
 * untagged.
 */
private[view] sealed trait NewListen {
  def listener: Listener
  def listenSpec: ListenSpec
}
private[view] case class TaggedNewListen(listener: Listener, listenSpec: TaggedListen) extends NewListen
private[view] case class UnTaggedNewListen(listener: Listener, listenSpec: UnTaggedListen) extends NewListen

/**
 * Mutable accumulator: += adds another result in place, so the recursive notifiers can sum
 * per-location results into one object.
 */
private[view] case class DataUpdateStats(var numClients: Int, var bandwidth: Long) {
  def +=(other: DataUpdateStats): Unit = {
    numClients += other.numClients
    bandwidth += other.bandwidth
  }
}

/**
 * Organizes views by path
 */
private[namespace] class ViewTree(val nsStats: NamespaceStats) extends Logging {

  // Counts start at zero so that they match the empty tree built below.
  nsStats.clearViewCounts()

  @VisibleForTesting
  private[view] var innerTree = Tree.empty[Map[ViewKey, View]]

  /**
   * Adds a view to the View Tree if it is not there yet and sends its initial data to the listeners
   *
   * @param viewSpec The view to add
   * @return the view for the spec
   */
  private[view] def addView(viewSpec: ViewSpec, initialData: DataSnapshotNode, listeners: Set[_ <: Listener]): View = {
    // A location is counted when its map is empty, and a view only when its key is new; an
    // existing view is reused and gets no second count.
    val path = viewSpec.path
    val views = innerTree.get(path).getOrElse(Map.empty)
    if (views.isEmpty) nsStats.logAddedViewLocation()

    val viewKey = viewSpec.toViewKey
    // The default block runs only for an unseen key, so the view is created, counted and written
    // into the tree once per key.
    val view = views.getOrElse(viewKey, {
      nsStats.logAddedView()
      val view = ViewCreator.create(viewSpec, initialData, nsStats)
      innerTree = innerTree.set(path, views + (viewKey -> view))
      view
    })

    val initialUpdate = view.processInitialData(initialData)
    nsStats.timeBroadcastOperation {
      listeners.foreach(_.onDataUpdate(viewSpec.path, initialUpdate))
    }
    view
  }

  /**
   * Returns the bytes sent to the listener, or 0 when its hash shows it is up to date. Passing no
   * listeners to addView means nothing is broadcast there; the initial update is computed again
   * here for this one listener.
   */
  def handleNewListen(newListen: NewListen, hashes: ListenHash, initialData: DataSnapshotNode): Long = {
    val view = addView(newListen.listenSpec.viewSpec, initialData, Set.empty)
    val initialUpdate = view.processInitialData(initialData)

    if (!initialUpdate.isEmpty) {
      nsStats.logNonEmptyRead(Some(newListen.listener.client.clientInfo))
    }

    // A client hash equal to the empty snapshot's hash is a hit only when the update is empty,
    // with no view hash computed. Any other hash is compared with the view's hash. With no hash
    // the data is always sent.
    val simpleHashMatches = hashes.simpleHash match {
      case Some(hash) if hash == DataSnapshotNode.EMPTY.hash =>
        val cacheHit = initialUpdate.isEmpty
        if (cacheHit) {
          GlobalStats.logListenCacheHit()
        } else {
          GlobalStats.logListenCacheMiss()
        }
        cacheHit

      case Some(hash) =>
        val cacheHit = hash == view.getHash(nsStats, initialUpdate)
        if (cacheHit) {
          GlobalStats.logListenCacheHit()
        } else {
          GlobalStats.logListenCacheMiss()
        }
        cacheHit

      case None =>
        false
    }

    if (!simpleHashMatches) {
      nsStats.timeBroadcastOperation {
        val update =
          (hashes.compoundHash, initialUpdate) match {
            case (Some(ranges), data: PutRenderable) =>
              // We have a compound hash we can use if necessary.
              new RangeRenderable(data, ranges)
            // The error is logged and the full data is sent instead of a ranged render.
            case (Some(_), data) =>
              // A compound hash was sent, but the data can't be rendered with ranges.
              error(s"Invalid renderable for compound hashing: ${data.getClass}")
              data
            case (None, data) =>
              data
          }

        // Forge requests are not counted as non-forged reads.
        val nonForgedCount = if (newListen.listener.client.clientInfo.isForgeRequest) 0 else 1
        // One listener receives this update; it counts as non-forged only if the client is not a
        // forge request.
        nsStats.logFirestoreEstimationReadStats(update, 1, nonForgedCount)
        newListen.listener.onDataUpdate(newListen.listenSpec.path, update)
        update.byteCount
      }
    } else {
      0
    }
  }

  /**
   * Turns a missing subtree into an empty tree, so lookups below a path with no views go on with
   * nothing to notify.
   */
  implicit class TreeSafetyNet[A: CanSize](t: Option[Tree[A]]) {
    def safeGet: Tree[A] = t.getOrElse({
      Tree.empty[A]
    })
  }

  /**
   * Remove a view from the ViewTree
   *
   * @param viewSpec The view to remove
   */
  def removeView(viewSpec: ViewSpec) {
    // A path with no views is logged as a mismatch and treated as an empty map. The view count
    // drops only if the key was present. An emptied location is removed from the tree rather than
    // kept with an empty map.
    val path = viewSpec.path
    val viewKey = viewSpec.toViewKey
    val viewMap = innerTree.get(path).getOrElse({
      error("Listen / view mismatch detected. (" + nsStats.ns + "): " + path.toPathString)
      Map.empty[ViewKey, View]
    })

    val newMap = viewMap - viewKey
    if (newMap.size < viewMap.size) {
      nsStats.logRemovedView()
    }

    if (newMap.isEmpty) {
      if (!viewMap.isEmpty) nsStats.logRemovedViewLocation()
      // removed returns a pair; only its first element, the new tree, is kept.
      innerTree = innerTree.removed(path)._1
    } else {
      innerTree = innerTree.set(path, newMap)
    }
  }

  /**
   * Sums bottom-up: each node adds its own map size to its children's totals. For example, a root
   * with 1 view and a child with 2 gives 3.
   */
  def computeViewCount: Int = {
    innerTree.reduce[Int]((maybeViewMap, children) => {
      maybeViewMap.fold(0)(_.size) +
        children.values.foldLeft(0)(_ + _)
    })
  }

  /**
   *   clear everything out of the view tree
   */
  def reset() = {
    innerTree = Tree.empty[Map[ViewKey, View]]
    nsStats.clearViewCounts()
  }

  def notifyOfDataUpdate(changePath: Path,
                         sparseCacheData: SparseSnapshotTree,
                         listenerTree: Tree[ListenMap],
                         changedData: SparseSnapshotTree): DataUpdateStats = {
    val changePathLength = changePath.size

    val stats = DataUpdateStats(0, 0)
    sparseCacheData.foreach((dataPath: Path, cacheData: DataSnapshotNode) => {
      val viewTreeAtDataPath = innerTree.subTree(dataPath).safeGet
      val dataPathLength = dataPath.size

      // The change lies deeper than the cached location. For dataPath a and changePath a/b/c,
      // views at a, a/b and a/b/c are visited with remaining paths b/c, c and empty. The tree that
      // foreachOnPath returns is then used as the views for the change path.
      if (dataPathLength < changePathLength) {
        val relativeChangePath = changePath.drop(dataPathLength)

        val viewTreeAtChangePath = viewTreeAtDataPath.foreachOnPath(relativeChangePath, (relativePath, maybeViewMap) => {
          maybeViewMap.foreach(map => {
            val localListenerMap = listenerTree.get(dataPath ++ relativePath).getOrElse(ListenMap.Empty)
            val localCachedData = cacheData.get(relativePath)
            stats += processTreeLocationDataChange(changePath, relativeChangePath.drop(relativePath.size), localListenerMap, map, localCachedData, changedData)
          })
        })

        // Notify the views and listeners at and below the change path
        val dataAtChangePath = cacheData.get(relativeChangePath)
        // Listeners at and below the change path are notified only if the listener tree has that
        // path.
        val listenerTreeAtChangePath = listenerTree.subTree(changePath)
        listenerTreeAtChangePath.foreach((subTree: Tree[ListenMap]) => {
          stats += notifySubtreeOfUpdate(changePath, subTree, viewTreeAtChangePath, dataAtChangePath, changedData)
        })
      } else {

        /*
         * changePath is a prefix (not necessarily strict) of dataPath here
         */

        val fullPath = dataPath
        // Here the cached location is at or below the change, so its part of the changed data is
        // picked. A missing part is logged and replaced by an empty sparse tree.
        val relativeChangedPath = dataPath.drop(changePathLength)
        val childChangedData = changedData.getSparseTreeForPath(relativeChangedPath).getOrElse({
          error("Missing changed data at path: " + (changePath ++ relativeChangedPath))
          SparseSnapshotTree.empty
        })

        val listenerTreeAtChildDataPath = listenerTree.subTree(fullPath)
        val viewTreeAtChildDataPath = innerTree.subTree(fullPath).safeGet
        listenerTreeAtChildDataPath.foreach((subTree: Tree[ListenMap]) => {
          stats += notifySubtreeOfUpdate(fullPath, subTree, viewTreeAtChildDataPath, cacheData, childChangedData)
        })
      }
    })
    stats
  }

  /**
   * Each view at one location turns the change into zero or more path/snapshot pairs, and every
   * listener for that view's key receives each pair. Each delivery adds one client and the bytes
   * of both path and snapshot. When no listeners exist, the view is still notified and the
   * mismatch is logged.
   */
  private def processTreeLocationDataChange(fullPathToDataChange: Path,
                                            relativePathToDataChange: Path,
                                            localListenMap: ListenMap, localViewMap: ViewMap,
                                            data: DataSnapshotNode, changedData: SparseSnapshotTree): DataUpdateStats = {
    val stat = DataUpdateStats(0, 0)
    localViewMap.foreach({ case (key: ViewKey, view: View) =>
      val update = view.notifyOfDataUpdate(nsStats, fullPathToDataChange, relativePathToDataChange, changedData, data)
      val listeners = localListenMap.getListenersForKey(key)
      if (listeners.isEmpty) {
        // The views' location is the full change path minus its unconsumed relative part.
        val pathString = fullPathToDataChange.take(fullPathToDataChange.size - relativePathToDataChange.size).mkString("/")
        error("(" + nsStats.ns + ") View / Listen mismatch. No listeners found for " + key + " at " + pathString)
      }
      nsStats.timeBroadcastOperation {
        update.foreach({ case (path, snap) =>
          val byteCount = path.byteCount + snap.byteCount
          var nonForgeClientsReceivingUpdate = 0;
          listeners.foreach((listener: Listener) => {
            listener.onDataUpdate(path, snap)
            stat.numClients += 1
            stat.bandwidth += byteCount
            nsStats.logNonEmptyRead(Some(listener.client.clientInfo))
            if (!listener.client.clientInfo.isForgeRequest) {
              nonForgeClientsReceivingUpdate += 1
            }
          })
          // The estimate is logged once per update pair, with all listeners as readers and forge
          // requests left out of the second count.
          nsStats.logFirestoreEstimationReadStats(snap, listeners.size, nonForgeClientsReceivingUpdate)
        })
      }
    })
    stat
  }

  /**
   * Yields a value only when both root nodes hold a map; otherwise the location is skipped.
   */
  private def extractViewsAndListens(viewTree: Tree[ViewMap], listenTree: Tree[ListenMap]) = for {
    viewMap <- viewTree.get(List.empty)
    listenMap <- listenTree.get(List.empty)
  } yield (viewMap, listenMap)

  /**
   * Recursion follows the listener tree's children, so only listened-to paths are visited. A child
   * with listeners but no views is logged and gets an empty view tree.
   */
  private def notifySubtreeOfUpdate(fullPath: Path,
                                    listenerTree: Tree[ListenMap], viewTree: Tree[ViewMap],
                                    data: DataSnapshotNode, changedData: SparseSnapshotTree): DataUpdateStats = {
    val stats = DataUpdateStats(0, 0)
    for {
      (viewMap, listenMap) <- extractViewsAndListens(viewTree, listenerTree) // Process the views at this location
    } {
      stats += processTreeLocationDataChange(fullPath, List.empty[String], listenMap, viewMap, data, changedData)
    }

    listenerTree.children.foreach({ case (childName, childTree) =>
      val viewsChild = viewTree.subTree(childName :: Nil).getOrElse({
        val pathString = (fullPath :+ childName).mkString("/")
        error("(" + nsStats.ns + ") Missing views at " + pathString)
        Tree.empty[Map[ViewKey, View]]
      })
      // Children with no changed data are not descended into.
      changedData.getSparseTreeChild(childName).foreach(changedChildData => {
        val completeChildData = data.get(childName :: Nil)
        val childPath = fullPath :+ childName
        stats += notifySubtreeOfUpdate(childPath, childTree, viewsChild, completeChildData, changedChildData)
      })
    })

    stats
  }

}
