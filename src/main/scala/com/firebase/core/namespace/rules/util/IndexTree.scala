package com.firebase.core.namespace.rules.util

import com.firebase.core.namespace.rules.util.IndexTree.INDEX_WILDCARD
import com.firebase.util.collections.path.Path
import com.firebase.util.collections.tree.Tree
import com.firebase.util.data.{DataSnapshotNode, IndexDefinition, IndexSet, KeyIndex, PriorityIndex}
import com.firebase.util.misc.DynamicShutdownFlag
import com.firebase.util.ImplicitConversions._

class IndexTree(innerTree: Tree[IndexSet]) {

  private def subtreeAtChild(tree: Tree[IndexSet], childName: String): Option[Tree[IndexSet]] = {
    // An exact child name takes precedence, and the wildcard entry is used only when no exact
    // child exists.
    tree.children.get(childName).orElse(tree.children.get(INDEX_WILDCARD))
  }

  private def subTreeAtPath(tree: Tree[IndexSet], path: Path): Option[Tree[IndexSet]] = {
    path match {
      case Nil => Some(tree)
      // Yields None as soon as a segment has neither an exact nor a wildcard child.
      case pathHead :: pathTail => subtreeAtChild(tree, pathHead).flatMap(childTree => subTreeAtPath(childTree, pathTail))
    }
  }

  def indexSetAtPath(path: Path): IndexSet = {
    // A missing subtree and a node without a value both give the empty set.
    subTreeAtPath(innerTree, path).flatMap(tree => tree.value).getOrElse(Set.empty)
  }

  def indexExists(path: Path, index: IndexDefinition[_]) = {
    // Priority and key indexes count as present at every path without being declared.
    if (index == PriorityIndex || index == KeyIndex) {
      true
    } else indexSetAtPath(path).contains(index)

  }

  // Foreach along the index tree to paths along the data snapshot
  private def foreachIndexedLocation(tree: Tree[IndexSet], snap: DataSnapshotNode)(f: (Path, IndexSet) => Unit): Unit = {
    foreachIndexedLocationHelper(Nil, tree, snap, f)
  }
  private def foreachIndexedLocationHelper(pathSoFar: Path, tree: Tree[IndexSet],
                                           snap: DataSnapshotNode, f: (Path, IndexSet) => Unit): Unit = {
    // If either the snapshot or the tree is empty, then we can return immediately
    if (!snap.isEmpty && !tree.isEmpty) {
      val indexChildren = tree.children
      val wildcard = indexChildren.get(INDEX_WILDCARD)
      snap.childIterator.foreach { case (childName, childSnap) =>
        indexChildren.get(childName) match {
          // If the index tree and the snapshot both have children at this location, continue along
          case Some(indexTreeChild) =>
            foreachIndexedLocationHelper(pathSoFar :+ childName, indexTreeChild, childSnap, f)
          case None =>
            wildcard.foreach { (wildcardTree) =>
              foreachIndexedLocationHelper(pathSoFar :+ childName, wildcardTree, childSnap, f)
            }
        }
      }
      // Runs after all children are visited, so f sees deeper paths before their parents.
      tree.value.map((indexes) => f(pathSoFar, indexes))

    }
  }

  /**
   * First indexes the written subtree, then re-indexes each ancestor between snapshotRoot and the
   * write, because the changed child alters their indexes.
   */
  def indexSnapAtPath(snapshotRoot: Path, relativePathToNewData: Path,
                      snap: DataSnapshotNode): DataSnapshotNode = {

    val fullPath = snapshotRoot ++ relativePathToNewData
    //look for the subtree that could be affected by the write
    val indexedWrite =
      subTreeAtPath(innerTree, fullPath) match {
        case Some(indexTree) =>
          // accum is rooted at the write location, and every pathToIndex below is relative to it.
          var accum = snap.get(relativePathToNewData) // New data with correct priorities
          // Index the new data
          foreachIndexedLocation(indexTree, accum) { (pathToIndex, indexSet) =>
            DynamicShutdownFlag.checkShutdown()
            // Applies every index of the set in turn to the current child, which already holds its
            // indexed descendants.
            val child = indexSet.foldLeft(accum.get(pathToIndex))((s, index) => s.indexed(index))
            // Add the newly indexed child to the accumulator
            accum = accum.set(pathToIndex, child)
          }
          snap.set(relativePathToNewData, accum)
        case None =>
          //no matching index rules, no need to index.
          snap
      }
    // Starting from the root, navigate to the location of the new data
    subTreeAtPath(innerTree, snapshotRoot) match {
      // All locations along the path have no additional indexes
      case None => indexedWrite
      // There is an index definition along the path to the data, so make sure to take it into account
      case Some(childTree) => indexAlongPath(relativePathToNewData, childTree, indexedWrite)
    }
  }

  private def indexSnap(snap: DataSnapshotNode, maybeIndexSet: Option[IndexSet]): DataSnapshotNode = {
    maybeIndexSet.fold(snap) {
      _.foldLeft(snap)((s, index) => s.indexed(index)) // Add indexes
    }
  }

  private def indexAlongPath(pathToFollow: Path, indexTree: Tree[IndexSet],
                             snap: DataSnapshotNode): DataSnapshotNode = pathToFollow match {
    case Nil => snap
    case pathHead :: pathTail =>
      val child = snap.get(pathHead)
      val newChild = subtreeAtChild(indexTree, pathHead).fold(child) { (childTree) =>
        indexAlongPath(pathTail, childTree, child)
      }
      // The parent is re-indexed only after its rebuilt child is set, so rebuilding is bottom-up.
      indexSnap(snap.set(pathHead :: Nil, newChild), indexTree.value)
  }

}

object IndexTree {
  /**
   * A tree key with this name matches any child name that has no exact entry.
   */
  val INDEX_WILDCARD = "$child"
}
