/*
 * Holds an immutable tree of snapshots keyed by path, where each subtree is either one whole
 * snapshot (Left) or a map from child name to subtree (Right). Writes (set, remove) rebuild only
 * the nodes along the path and return a new tree. Reads descend through children maps until they
 * reach a snapshot, then resolve the rest of the path inside it. Iterators flatten the tree into
 * path/snapshot pairs, which diff merges after sorting, and the companion builds trees from pairs
 * or from a validated map of path strings.
 */
package com.firebase.util.data

import com.firebase.util.collections._
import com.firebase.util.collections.path._
import com.firebase.util.prettyprint.DebugWriter
import com.firebase.util.result.{Error, Result, SideEffect, Value}
import com.firebase.util.validate.ValidateLimits

import com.firebase.util.validate.ErrorStrings._

/**
 * SparseSnapshotTree is a compact representation of a set of snapshots (and the data
 * contained within them). It has two different types of internal nodes: snapshot nodes
 * and children nodes. A snapshot node contains a full Firebase value (which may contain other nested values),
 * and a children node contains a map of names to other SparseSnapshotTrees. A SparseSnapshotTree is
 * represented by an Either[DataSnapshotNode, ChildMap]. If the SparseSnapshotTree is a leaf holding a snapshot,
 * it will be a Left containing that snapshot. If it is an internal node with children, it will be a Right
 * containing a map of names to the child trees.
 *
 * @param value A node describing the value of this SparseSnapshotTree (see the class description for more details)
 */
case class SparseSnapshotTree(value: Either[DataSnapshotNode, SparseSnapshotTree.ChildMap]) {

  /**
   * foldRight wraps from the last segment outward, so for path a/b the tree becomes {b: tree} and
   * then {a: {b: tree}}; an empty path returns this unchanged.
   */
  def pushDown(path: Path): SparseSnapshotTree = {
    path.foldRight(this) { 
      (childName, tree) => SparseSnapshotTree(Map(childName -> tree)) 
    }
  }

  /**
   * Returns the data at the given path. Once a snapshot node is reached, the rest of the path is
   * looked up inside that snapshot.
   *
   * Returns None if the path ends at a children node or leads to a child that is not in the tree.
   *
   * @param path The path to search for
   * @return The data at the given path, if the tree covers it
   */
  def find(path: Path): Option[DataSnapshotNode] = {
    value match {
      case Left(snap) => Some(snap.get(path))
      case Right(childMap) => {
        path match {
          case Nil => None
          case nextChild :: pathTail => {
            childMap.get(nextChild).flatMap(child => child.find(pathTail))
          }
        }
      }
    }
  }

  /**
   * A snapshot leaf answers true for any name without checking whether the snapshot has that
   * child; a children node needs the child present and non-empty.
   */
  def childIsDefined(child: String): Boolean = {
    value match {
      case Left(_) => true
      case Right(childMap) => childMap.get(child).exists(_.nonEmpty)
    }
  }

  def set(path: Path, newData: DataSnapshotNode): SparseSnapshotTree = {
    doSet(path, newData, false)._1
  }

  def setAndComputeByteCountDelta(path: Path, newData: DataSnapshotNode): (SparseSnapshotTree, Long) = {
    // delta.get cannot fail here: with the flag true, each branch of doSet returns Some.
    val (newTree, delta) = doSet(path, newData, true)
    (newTree, delta.get)
  }

  /**
   * An empty path replaces the whole subtree, dropping any sparse children, and its delta is the
   * new byte count minus this subtree's total. In a leaf, the write goes into the snapshot and the
   * result stays a single leaf. In a children node, a missing child starts as empty, so setting
   * a/b on an empty tree yields {a: {b: s}}.
   */
  private def doSet(path: Path, newData: DataSnapshotNode, computeByteCountDelta: Boolean): (SparseSnapshotTree, Option[Long]) = {
    path match {
      case Nil => (SparseSnapshotTree(newData), if (computeByteCountDelta) Some(newData.byteCount - this.byteCount) else None)
      case nextChild :: pathTail => {
        value match {
          // This branch computes the delta even when the flag is false; set discards it.
          case Left(snap) =>
            val newSnap = snap.set(path, newData)
            (new SparseSnapshotTree(Left(newSnap)), Some(newSnap.byteCount - snap.byteCount))
          case Right(childMap) =>
            val sparseChild = childMap.getOrElse(nextChild, SparseSnapshotTree.empty)
            val (newChild, byteCountDelta) = sparseChild.doSet(pathTail, newData, computeByteCountDelta)

            val sparseChildren = childMap.updated(nextChild, newChild)
            (SparseSnapshotTree.fromChildren(sparseChildren), byteCountDelta)
        }
      }
    }
  }

  /**
   * An empty path clears everything. Removing from a leaf that lacks the first path segment
   * returns this unchanged.
   */
  def remove(path: Path): SparseSnapshotTree = {
    path match {
      case Nil => SparseSnapshotTree.empty
      case nextChild :: pathTail => {
        value match {
          case Left(snap) => {
            if (!snap.hasChild(nextChild)) {
              this
            } else {
              var newChildMap: SparseSnapshotTree.ChildMap = Map()
              // Splits the leaf into a children node: each sibling becomes its own leaf, and only
              // the named child recurses with the rest of the path. For example, snapshot {x:1,
              // y:2} minus x gives {y: leaf 2}.
              for ((childName, childSnap) <- snap.childIterator) {
                if (childName == nextChild) {
                  val newChild = SparseSnapshotTree(childSnap).remove(pathTail)
                  if (newChild.nonEmpty) {
                    newChildMap = newChildMap.updated(childName, newChild)
                  }
                } else {
                  newChildMap = newChildMap.updated(childName, SparseSnapshotTree(childSnap))
                }
              }

              // A snapshot whose only content was removed collapses to empty rather than an empty
              // children node under a name.
              if (newChildMap.isEmpty) {
                SparseSnapshotTree.empty
              } else {
                SparseSnapshotTree.fromChildren(newChildMap)
              }
            }
          }
          // A missing child leaves the tree unchanged; a child that becomes empty has its key
          // deleted so empty subtrees do not linger.
          case Right(childMap) => childMap.get(nextChild).fold(this) { child =>
            val newChild = child.remove(pathTail)
            if (newChild.isEmpty)
              SparseSnapshotTree.fromChildren(childMap - nextChild)
            else
              SparseSnapshotTree.fromChildren(childMap.updated(nextChild, newChild))
          }
        }
      }
    }
  }

  def getSparseTreeChild(childName: String): Option[SparseSnapshotTree] = value match {
    // From a leaf, the child is always returned as a new leaf of whatever snap.get yields, even if
    // the snapshot has no such child.
    case Left(snap) => Some(SparseSnapshotTree(snap.get(childName :: Nil)))
    case Right(childMap) => childMap.get(childName)
  }

  def getSparseTreeForPath(path: Path): Option[SparseSnapshotTree] = path match {
    case Nil => {
      // Empty children maps count as absent, so callers get None instead of a tree with no
      // content.
      if (isEmpty) {
        None
      } else {
        Some(this)
      }
    }
    case head :: tail => getSparseTreeChild(head).flatMap(_.getSparseTreeForPath(tail))
  }
  
  /**
   * Depth-first walk that writes each name into a shared buffer at its depth and reads back the
   * first depth entries for the path. Deeper entries left from earlier branches are ignored
   * because only indices below depth are read. Tree depth must stay below
   * ValidateLimits.PATH_ARRAY_LENGTH, the buffer's size.
   */
  def foreach(func: (Path, DataSnapshotNode) => Unit) {
    // reuse a mutable buffer so we only have to allocate one
    val pathBuffer = new Array[String](ValidateLimits.PATH_ARRAY_LENGTH)
    
    def helper(cur: SparseSnapshotTree)(implicit depth: Int) {
      cur.value match {
        case Left(snap) => func(Path.fromArray(pathBuffer, 0, depth), snap)
        case Right(children) => {
          for ((name, child) <- children) {
            pathBuffer(depth) = name
            helper(child)(depth + 1)
          }
        }
      }
    }
    
    helper(this)(0)
  }

  def foreachNamedSnapshot(func: (String, DataSnapshotNode) => Unit) {
    // The name passed on is the key directly above each leaf; a leaf at the root gets the empty
    // string.
    def helper(cur: SparseSnapshotTree, name: String) {
      cur.value match {
        case Left(snap) => func(name, snap)
        case Right(children) => {
          for ((name, child) <- children) {
            helper(child, name)
          }
        }
      }
    }

    helper(this, "")
  }

  def foreachSnapshot(func: DataSnapshotNode => Unit) {
    value match {
      case Left(snap) => func(snap)
      case Right(children) => {
        for ((_, child) <- children) {
          child.foreachSnapshot(func)
        }
      }
    }
  }

  /**
   * Paths are prefixed before f sees them, and exists stops at the first true.
   */
  def snapshotExists(f: (Path, DataSnapshotNode) => Boolean, prefixPath: Path = Nil): Boolean = {
    this.iterator(prefixPath).exists { case PathedSnap(path, snap) => f(path, snap) }
  }

  def sparseChildrenIterator: Iterator[(String, SparseSnapshotTree)] = {
    value match {
      // A snapshot leaf yields no sparse children even when its snapshot has children.
      case Right(childMap) => childMap.iterator
      case Left(_) => Iterator.empty
    }
  }

  def sparseChildrenNamesIterator: Iterator[String] = sparseChildrenIterator.map {
    case (name, _) => name
  }

  /**
   * Returns an iterator which iterates over each path + snapshot pair in this tree, but with the path prefixed
   */
  def iterator(prefix: Path): Iterator[PathedSnap] = {
    iterator.map { case PathedSnap(p, s) =>
      new PathedSnap(prefix ::: p, s)
    }
  }

  /**
   * Each level prepends its key to the paths from below, so {a: {b: s}} yields one pair with path
   * a/b; a root leaf yields Nil, and an empty tree yields nothing.
   */
  def iterator: Iterator[PathedSnap] = {
    value match {
      case Right(map) => {
        map.iterator.flatMap { case (key, snap) =>
          snap.iterator.map { case PathedSnap(p, s) =>
            PathedSnap(key +: p, s)
          }
        }
      }
      case Left(snap) => Iterator.single(PathedSnap(Nil, snap)) 
    }
  }

  /**
   * Sum of leaf byte counts, computed once per instance; the tree is immutable, so the cached
   * total stays valid.
   */
  lazy val byteCount: Long = {
    var total: Long = 0
    foreachSnapshot((snap) => total += snap.byteCount)
    total
  }

  /**
   * Unlike byteCount, this is recomputed on each call.
   */
  def memorySize: Long = {
    var total: Long = 0
    foreachSnapshot((snap) => total += snap.memorySize)
    total
  }

  /**
   * Only a children node with no entries is empty; a leaf holding the null node is not.
   */
  def isEmpty: Boolean = {
    value match {
      case Left(_) => false
      case Right(childMap) => childMap.isEmpty
    }
  }

  def hasChildren: Boolean = {
    value match {
      case Left(snapshotNode) => snapshotNode.hasChildren
      case Right(childMap) => childMap.nonEmpty
    }
  }

  def nonEmpty: Boolean = !isEmpty

  /**
   * True only for a leaf equal to SnapshotNullNode; an empty children node is false.
   */
  def isNullNode: Boolean = {
    value match {
      case Left(node) => SnapshotNullNode == node
      case _ => false
    }
  }
}

object SparseSnapshotTree {
  def apply(v: DataSnapshotNode): SparseSnapshotTree = SparseSnapshotTree(Left[DataSnapshotNode, ChildMap](v))
  def fromSnap(v: DataSnapshotNode): SparseSnapshotTree = apply(v)

  /**
   * Built through set on the empty tree, so each path segment becomes a nested children map.
   */
  def apply(path: Path, snap: DataSnapshotNode): SparseSnapshotTree = empty.set(path, snap)
  def fromPath(path: Path, snap: DataSnapshotNode): SparseSnapshotTree = apply(path, snap)

  def apply(path: Path, existing: SparseSnapshotTree): SparseSnapshotTree = {
    existing.pushDown(path)
  }

  def apply(childMap: ChildMap): SparseSnapshotTree = SparseSnapshotTree(Right[DataSnapshotNode, ChildMap](childMap))

  /**
   * toMap keeps the last entry when names repeat.
   */
  def fromChildren(children: Iterable[(String, SparseSnapshotTree)]): SparseSnapshotTree = {
    SparseSnapshotTree(Right(children.toMap))
  }

  /**
   * Later entries are applied with set semantics on top of earlier ones, so a path under an
   * earlier leaf is written into that leaf's snapshot.
   */
  def fromPathedSnaps(snaps: Iterable[PathedSnap]): SparseSnapshotTree = {
    snaps.foldLeft(SparseSnapshotTree.empty) { case (accum, PathedSnap(path, snap)) =>
     accum.set(path, snap)
    }
  }

  def fromPairs(snaps: Iterable[(Path, DataSnapshotNode)]): SparseSnapshotTree = {
    snaps.foldLeft(empty) { case (accum, (path, snap)) =>
      accum.set(path, snap)
    }
  }

  type ChildMap = Map[String, SparseSnapshotTree]
  final val OF_NULL_NODE = fromSnap(SnapshotNullNode)

  def validatePriority(nodePath: Path, snap: DataSnapshotNode): SideEffect[String] = {
    // Only priority paths are checked; other paths always pass.
    if (nodePath.isPriorityPath && !DataSnapshotNode.isValidPriority(snap)) {
      Error(ERROR_MSG_INVALID_PRIORITY)
    } else {
      SideEffect.SUCCESS
    }
  }

  private[this] def fixJacksonNullCheck(children: Map[String, SnapAndDepth]): Map[String, SnapAndDepth] =
    children.mapValues {
      /*
       * Deserialization can leave a null in place of a value. Replace it with a null-node snapshot here,
       * so no other code has to check for null.
       */
      case null => SnapAndDepth(SnapshotNullNode, 0, 0)
      case mappedValue => mappedValue
    }

  /**
   * A null map yields a single null-node leaf, and a priority path as the base is rejected before
   * any entry is read. Each entry's path string is parsed, must be non-empty, and is validated
   * against the entry's byte and depth limits, with the base path prepended, then checked for
   * priority rules. Entries are folded into one tree in map iteration order, which decides which
   * of two overlapping paths is reported.
   */
  def fromMapAtPath(path: Path, snapsAndDepths: Map[String, SnapAndDepth]): Result[String, SparseSnapshotTree] = {
    if (snapsAndDepths == null) {
      return Value(apply(SnapshotNullNode))
    } else if (path.isPriorityPath) {
      return Error(ERROR_MSG_INVALID_PRIORITY)
    }

    val descendants = fixJacksonNullCheck(snapsAndDepths)

    descendants.foldWhile(SparseSnapshotTree.empty) { case (accum, (pathString, snapAndDepth)) =>
      for {
        nodePath <- Path(pathString)
        nonEmptyPath <- if (nodePath.isEmpty) Error("Empty strings are not valid keys") else Value(nodePath)
        _ <- validateFirebasePath(path ++ nodePath, snapAndDepth.maxPathBytes, snapAndDepth.maxDepth)
        _ <- validatePriority(nodePath, snapAndDepth.snap)

        // Something already at the new path means an overlap: a Left means a stored leaf is at or
        // above it, and a Right means stored entries lie below it. Adding a and then a/b reports a
        // as ancestor of a/b.
        updated <- accum.getSparseTreeForPath(nonEmptyPath) match {
          case Some(sparseTree) => {
            val errorString = sparseTree.value match {
              case Left(_) =>
                // Finds the stored leaf whose path is a prefix of the new one, to name it in the
                // message.
                val topPath = accum.iterator.filter(_.path.isPrefixOf(nonEmptyPath)).next().path
                s"Path '${topPath.toPathString}' is ancestor of '${nonEmptyPath.toPathString}'"
              case Right(_) =>
                // Any stored descendant is enough to show the overlap.
                val aChildPath = sparseTree.iterator.next().path
                val overlapped = nonEmptyPath ++ aChildPath
                s"Path '${nonEmptyPath.toPathString}' is ancestor of '${overlapped.toPathString}'"
            }

            Error(errorString)
          }
          case None => Value(accum.set(nonEmptyPath, snapAndDepth.snap))
        }
      } yield {
        updated
      }
    }
  }

  /**
   * Flattens both trees into (path string, snapshot) pairs, sorts them by string, and merges the
   * two sorted lists. A path only in the old tree is unset; a path only in the new tree, or in
   * both with unequal snapshots, is set. Results are prepended, so they come out in reverse sorted
   * order: old {a:1, b:2} and new {b:3, c:4} give toSet [(c,4), (b,3)] and toUnset [a].
   */
  def diff(previousValue: SparseSnapshotTree, pendingWrite: SparseSnapshotTree): (List[(String, DataSnapshotNode)], List[String]) = {
    val ordering: Ordering[(String, DataSnapshotNode)] = Ordering.by(_._1)
    val oldBuffer = new FbArrayBuffer[(String, DataSnapshotNode)]()
    oldBuffer ++= previousValue.iterator.map(ps => (ps.path.toPathString, ps.snap))
    oldBuffer.sort(ordering)

    val newBuffer = new FbArrayBuffer[(String, DataSnapshotNode)]()
    newBuffer ++= pendingWrite.iterator.map(ps => (ps.path.toPathString, ps.snap))
    newBuffer.sort(ordering)

    val oldIt = oldBuffer.iterator.buffered
    val newIt = newBuffer.iterator.buffered

    var toSet: List[(String, DataSnapshotNode)] = Nil
    var toUnset: List[String] = Nil

    while (oldIt.hasNext && newIt.hasNext) {
      if (oldIt.head._1 < newIt.head._1) { // remove this path
        toUnset = oldIt.next()._1 :: toUnset
      } else if (oldIt.head._1 > newIt.head._1) { // add this path
        toSet = newIt.next() :: toSet
      } else {
        // Equal snapshots at the same path produce nothing; both iterators advance together.
        if (newIt.head._2 != oldIt.head._2) {
          toSet = newIt.head :: toSet
        }

        newIt.next()
        oldIt.next()
      }
    }

    // Once one side runs out, the rest of the other side is all unsets or all sets.
    while (oldIt.hasNext) {
      toUnset = oldIt.next()._1 :: toUnset
    }

    while (newIt.hasNext) {
      toSet = newIt.next() :: toSet
    }

    (toSet, toUnset)
  }

  /**
   * A children node with no entries, distinct from OF_NULL_NODE, which is a leaf.
   */
  val empty = SparseSnapshotTree.fromChildren(Map.empty)

  /**
   * Rebuilds one snapshot for printing, with "$" appended to the last segment of each leaf path,
   * or "$" as the key for a root leaf, so leaf boundaries show in the output.
   */
  implicit val debugWriter = DebugWriter { (tree: SparseSnapshotTree) =>
    DataSnapshotNode.fromPathedSnaps(new Iterable[(Path, DataSnapshotNode)] {
      def iterator: Iterator[(Path, DataSnapshotNode)] = tree.iterator.map { ps =>
        val path = if (ps.path.isEmpty) {
          List("$")
        } else {
          ps.path.init :+ (ps.path.last + "$")
        }
        (path, ps.snap)
      }
    })
  }
}
