package com.firebase.core.namespace

import com.firebase.core.stats.NamespaceStats
import com.firebase.core.namespace.view.ViewSpec
import com.firebase.util.collections.path.Path
import com.firebase.util.data.{RequestContext, ReadContext, SparseSnapshotTree}
import scala.collection.immutable.{Map, Set}
import scala.collection.mutable

trait SecurityListenerClient {

  /**
    * Called whenever data changes or a new security rule is written at or under the path where it was registered.
    *
    * @param path The path where a change happened (either data change or ruleset change) that caused this listener to be evaluated.
    * @return a view spec to remove, if any
    */
  def onChange(path: Path,
               requestContext: RequestContext)
              (implicit rctx: ReadContext): Option[ViewSpec]
}

/**
  * SecurityListenerNode facilitates easy notification of relevant security listeners when data or listeners are added
  * at a certain path.  This class should only be used for a single namespace.
  */
class SecurityListenerNode {

  private var mListeners: Set[SecurityListenerClient] = Set()

  private var mChildren: Map[String, SecurityListenerNode] = Map()

  def addListener(path: Path,
                  listener: SecurityListenerClient,
                  namespaceStats: NamespaceStats): Unit = {
    if (path.isEmpty) {
      // The set would ignore a duplicate anyway; the check keeps a repeated add from being counted
      // twice in the stats.
      if (!mListeners.contains(listener)) {
        mListeners += listener
        namespaceStats.logAddedSecurityListener()
      }
    } else {
      val child = getOrCreateChild(path.head)
      child.addListener(path.tail, listener, namespaceStats)
    }
  }

  /**
    * Removes the listener if it was previously registered.
    *
    * @param path     location where the original listener was added
    * @param listener listener which removal was requested
    * @return true if there are no listeners or children left, so the node can be removed from parent
    */
  def removeListener(path: Path,
                     listener: SecurityListenerClient,
                     namespaceStats: NamespaceStats): Boolean = {
    if (path.isEmpty) {
      // Removing a listener that was never added changes nothing and logs no stat.
      if (mListeners.contains(listener)) {
        mListeners -= listener
        namespaceStats.logRemovedSecurityListener()
      }
    } else {
      // If no node exists for this path, nothing is removed and only this node's own emptiness is
      // reported.
      mChildren.get(path.head).foreach { child =>
        val childEmpty = child.removeListener(path.tail, listener, namespaceStats)
        if (childEmpty) {
          mChildren -= path.head // Remove from map
        }
      }
    }

    // True lets the parent drop this node from its map, so empty branches are pruned all the way
    // up after a removal.
    mListeners.isEmpty && mChildren.isEmpty
  }

  /**
    * Notifies relevant listeners at or below this path.
    *
    * @param data snapshot data or, if called below a leaf, a subtree of a snapshot
    * @return view specs of listeners that need to be removed
    */
  def notifyOfChange(data: SparseSnapshotTree,
                     requestContext: RequestContext)
                    (implicit rctx: ReadContext): RemovedListenPoints = {

    val removedListens = mutable.ListBuffer[ViewSpec]()

    // Starting from Nil makes reported paths relative to this node.
    notifyOfChange(Nil, data, removedListens, requestContext)

    removedListens.toList
  }

  private def notifyOfChange(path: Path,
                             sparseData: SparseSnapshotTree,
                             removedListens: mutable.ListBuffer[ViewSpec],
                             requestContext: RequestContext)
                            (implicit rctx: ReadContext): Unit = {

    // Listeners here fire before any descendant's, with the path relative to the node where
    // notification started.
    mListeners.foreach(listener => {
      listener.onChange(path, requestContext).map(removedListen => removedListens += removedListen)
    })

    sparseData.value match {
      case Left(snap) => {
        // A leaf snapshot: every child node gets its own part of it
        mChildren.foreach { case (childPath, childNode) =>
          // A leaf snapshot reaches every child node, each given its own slice of the snapshot.
          childNode.notifyOfChange(path :+ childPath, SparseSnapshotTree(snap.get(childPath)), removedListens, requestContext)}
      }
      case Right(children) =>
        // Children in the sparse tree with no matching listener node are skipped.
        children.foreach { case (childPath, child) =>
          mChildren.get(childPath).foreach { childNode =>
            childNode.notifyOfChange(path :+ childPath, child, removedListens, requestContext)
          }
        }
    }
  }

  private def getOrCreateChild(name: String): SecurityListenerNode = {
    mChildren.getOrElse(name, {
      val child = new SecurityListenerNode
      mChildren += (name -> child)
      child
    })
  }
}
