package com.firebase.util
package data

import com.firebase.util.collections.VennDiagram
import com.firebase.util.collections.path.{Path, PathHelpers}
import com.firebase.util.collections.tree.LeafTree
import scala.collection
import com.firebase.util.memory.MemorySize

object DataSnapshotNode {
  /** Sentinel value for the empty node (no data, SnapshotNullNode) */
  val EMPTY: DataSnapshotNode = SnapshotNullNode

  private[this] val NULL_LEAF: LeafTree.Node[DataSnapshotNode] = LeafTree.Leaf(SnapshotNullNode)

  /**
   * Calculates the size in bytes that the number will consume when
   * transformed into a JSON string
   * @param l The number to be sized
   * @return The number of bytes the number will occupy as a JSON string
   */
  final def sizeLong(l: Long): Long = {
    // Negatives count one extra byte for the sign, e.g. -123 gives sizeLong(123) + 1 = 4.
    if (l < 0) {
      // MIN_VALUE needs its own case because negating it overflows back to itself, so the
      // recursion below would never end; its text -9223372036854775808 is 20 characters.
      if (l == java.lang.Long.MIN_VALUE) {
        20
      } else {
        sizeLong(-l) + 1 // 1 extra for '-' sign
      }
    } else if (l < 10) {
      1
    } else if (l < 100) {
      2
    } else if (l < 1000) {
      3
    } else if (l < 10000) {
      4
    } else if (l < 100000) {
      5
    } else if (l < 1000000) {
      6
    } else if (l < 10000000) {
      7
    } else if (l < 100000000) {
      8
    } else if (l < 1000000000) {
      9
    } else if (l < 10000000000L) {
      10
    } else if (l < 100000000000L) {
      11
    } else if (l < 1000000000000L) {
      12
    } else if (l < 10000000000000L) {
      13
    } else if (l < 100000000000000L) {
      14
    } else if (l < 1000000000000000L) {
      15
    } else if (l < 10000000000000000L) {
      16
    } else if (l < 100000000000000000L) {
      17
    } else if (l < 1000000000000000000L) {
      18
    } else {
      // Everything from 10^18 up to Long.MAX_VALUE has 19 digits.
      19
    }
  }

  /**
   * Goes through setAll, so priority paths are applied after all other paths.
   */
  def fromPathedSnaps(pathedSnaps: Iterable[(Path, DataSnapshotNode)]): DataSnapshotNode = {
    // Fold the pathedSnaps into this, with priorities set last in order to
    // avoid being clobbered
    EMPTY.setAll(pathedSnaps)
  }

  def fromSparseSnapshotTree(tree: SparseSnapshotTree): DataSnapshotNode = fromPathedSnaps(new Iterable[(Path, DataSnapshotNode)] {
    // Each call to iterator walks the tree afresh, so this Iterable can be traversed more than
    // once.
    def iterator = tree.iterator.map({ ps: PathedSnap => (ps.path, ps.snap) })
  })

  /**
   * Returns a sparse snapshot tree representing the minimal set of changes needed to
   * to go from oldData to newData.  If nothing has changed, returns None.
   *
   * Will create explicit delete entries (by using a {@link SparseSnapshotTree.OF_NULL_NODE}
   * as the value) in the result tree for any deletes that are found.
   *
   * @param oldData The pre-existing node data
   * @param newData The new node data
   * @return A SparseSnapshot tree.
   */
  def minimalDiff(oldData: DataSnapshotNode, newData: DataSnapshotNode): Option[SparseSnapshotTree] = {
    // The diff is done child by child only when both sides have children; otherwise any difference
    // replaces the whole node with newData.
    if (oldData.hasChildren && newData.hasChildren) {
      // fromSorted needs both iterators sorted by nameTupleOrdering; childIterator yields children
      // in key order.
      val diagram = VennDiagram.fromSorted(oldData.childIterator, newData.childIterator)(SnapshotChildren.nameTupleOrdering)
      val removed = diagram.leftOnly
      val common = diagram.both
      val added = diagram.rightOnly

      // Example: old {a:1, b:2} and new {b:3, c:4} give {a: delete, b: 3, c: 4}.
      var diffMap = Map.empty[String, SparseSnapshotTree]
      removed.foreach({ keyChild: (String, DataSnapshotNode) =>
        // A removed child becomes an explicit delete marker rather than being left out.
        diffMap = diffMap.updated(keyChild._1, SparseSnapshotTree.OF_NULL_NODE)
      })
      added.foreach({ keyChild: (String, DataSnapshotNode) =>
        diffMap = diffMap.updated(keyChild._1, SparseSnapshotTree.fromSnap(keyChild._2))
      })
      common.foreach({ oldAndNew: ((String, DataSnapshotNode), (String, DataSnapshotNode)) =>
        val oldChild = oldAndNew._1._2
        val newChild = oldAndNew._2._2
        val key = oldAndNew._1._1
        // Unchanged common children give None and stay out of the map.
        minimalDiff(oldChild, newChild).foreach({ diff: SparseSnapshotTree =>
          diffMap = diffMap.updated(key, diff)
        })
      })

      // No removals, additions or changed children means the two nodes hold the same data.
      if (diffMap.isEmpty) {
        None
      } else {
        Some(SparseSnapshotTree(diffMap))
      }
    } else if (oldData != newData) {
      Some(SparseSnapshotTree(newData))
    } else {
      None
    }
  }

  /**
   * Only leaves without their own priority qualify, and a long becomes a double, so 5 turns into
   * 5.0. Everything else, including nodes that already carry a priority, gives None.
   */
  def toPrioritySnap(snap: DataSnapshotNode): Option[PriorityLeaf] = {
    snap match {
      case str: SnapshotStringNodeNoPriority => Some(str)
      case doub: SnapshotDoubleNodeNoPriority => Some(doub)
      case lng: SnapshotLongNodeNoPriority => Some(SnapshotDoubleNode(lng.value.toDouble))
      case _: DataSnapshotNode => None
    }
  }

  /**
   * Null is valid and means no priority. Leaves that carry their own priority are rejected, as are
   * children nodes and booleans.
   */
  def isValidPriority(snap: DataSnapshotNode): Boolean = {
    snap match {
      case SnapshotNullNode => true
      case SnapshotStringNodeNoPriority(_) => true
      case SnapshotDoubleNodeNoPriority(_) => true
      case SnapshotLongNodeNoPriority(_) => true
      // A deferred value is accepted only when it has no priority of its own.
      case x: SnapshotDeferredValueNode if x.priority.isEmpty => true
      case _: DataSnapshotNode => false
    }
  }
}

/**
 * The DataSnapshotNode trait is the building block of the data storage model.  A node is just a piece of data; it has a
 * value and maybe a priority.  A node can have child nodes, if it is a SnapshotChildrenNode.
 *
 * [[SnapshotLeafNode]] is the extension to [[DataSnapshotNode]] that has no children.  It is a node with a concrete
 * value.
 */
trait DataSnapshotNode extends MemorySize with Ordered[DataSnapshotNode] {
  def isEmpty: Boolean
  def nonEmpty: Boolean = !isEmpty

  /**
   * The number of nodes in this snapshot; an empty snapshot has 0.
   */
  def nodeCount: Long
  def byteCount: Long
  def bsonByteCount: Long

  def indexed(index: IndexDefinition[_]): DataSnapshotNode
  def isIndexed(index: IndexDefinition[_]): Boolean

  /**
   * Applies a function to each named child of this snapshot.  Nodes without children do nothing.
   *
   * @param index The index to order the children by.  This may cause us to iterate in a new order.
   * @param func The function to apply to each child.
   */
  def forEachChild(index: IndexDefinition[_], func: (String, DataSnapshotNode) => Unit): Unit = Unit
  def childIterator: Iterator[(String, DataSnapshotNode)] = scala.collection.Iterator.empty
  def keySet: collection.SortedSet[SnapshotKey] = collection.SortedSet.empty[SnapshotKey]

  def hasChildren = false
  def hasChild(childName: String): Boolean
  def hasDataBesides(excludedPaths: LeafTree[LeafTree.Skeleton.Sentinel]): Boolean

  def set(path: Path, newSnap: DataSnapshotNode): DataSnapshotNode
  /**
   * Priority paths are held back and set after every other path. Setting a parent later would
   * replace the node and lose its priority, and a priority set on an empty node is dropped, so the
   * value must exist first. Held priority paths keep their input order.
   */
  def setAll(pathedSnaps: Iterable[(Path, DataSnapshotNode)]): DataSnapshotNode = {
    val prioritySnaps = Array.newBuilder[(Path, DataSnapshotNode)]

    // Remove and keep all the priority paths
    val partialResult: DataSnapshotNode = pathedSnaps.foldLeft(this)({ (acc, pathed) =>
      val (path, snap) = pathed
      if (path.isPriorityPath) {
        prioritySnaps += path -> snap
        acc
      } else {
        acc.set(path, snap)
      }
    })

    // Add priority paths one by one (AFTER EVERYTHING ELSE!)
    prioritySnaps.result().foldLeft(partialResult)({ (acc, pathed) => acc.set(pathed._1, pathed._2) })
  }
  /**
   * Runs every leaf of the sparse tree through setAll, so the same priority ordering holds.
   */
  def sparseUpdate(sparseTree: SparseSnapshotTree): DataSnapshotNode =
    setAll(sparseTree.iterator.map({ ps: PathedSnap => (ps.path, ps.snap) }).toIterable)

  /**
   * get & friends. It's the most fundamental way to get at parts of a DataSnapshotNode.  The other forms
   * of get are special cases of this way.
   */
  def get(path: Path): DataSnapshotNode
  /**
   * Shorthand for a path of one segment.
   */
  def get(pathHead: String): DataSnapshotNode = get(pathHead :: Nil)

  def hash(): String = HashHelpers.hashV1(this)
}
