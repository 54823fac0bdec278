package com.firebase.util.data

import com.firebase.util.memory.MemorySize
import com.firebase.util.collections.path.{Empty, Path, Priority}
import com.firebase.util.validate.ValidateLimits._
import scala.collection.SortedSet
import com.firebase.util.collections.tree.LeafTree

/**
 * Never empty: set turns a node whose last child is removed into SnapshotNullNode.
 */
class SnapshotChildrenNode(val children: SnapshotChildren) extends DataSnapshotNode {

  override def isEmpty: Boolean = false

  /**
   * A missing child reads as EMPTY, so callers can chain get without checking for None.
   */
  def getChild(key: String): DataSnapshotNode = {
    children.get(key) match {
      case None       => DataSnapshotNode.EMPTY
      case Some(node) => node
    }
  }

  def bsonByteCount: Long = children.bsonBytes

  override def memorySize: Long = MemorySize.SnapshotChildrenNodeShallow + children.memorySize

  def byKey = children.byKey

  def isIndexed(index: IndexDefinition[_]): Boolean = children.isIndexed(index)

  def indexed(index: IndexDefinition[_]): SnapshotChildrenNode = {
    // Reuses this node when the children are already indexed, avoiding a rebuild.
    if (children.isIndexed(index)) this
    else {
      new SnapshotChildrenNode(children.indexBy(index))
    }
  }

  /**
   * Checks to see if this Node has a child at the given key.
   */
  def hasChild(childName: String) = !children.get(childName).isEmpty

  /**
   * Applies a function to each named child, ordered by the given index.
   */
  override def forEachChild(index: IndexDefinition[_], func: (String, DataSnapshotNode) => Unit) {
    children.foreach2(index, func)
  }

  /**
   * Applies fn to each leaf node below this node, together with the path to that leaf.
   */
  def foreachLeaf(fn: (Path, SnapshotLeafNode[_]) => Unit) {
    // shared buffer holding the path segments of the current position
    val pathBuffer = new Array[String](PATH_ARRAY_LENGTH)

    // Each sibling overwrites pathBuffer(depth), so only the first depth + 1 entries belong to the
    // current leaf. Nesting deeper than PATH_ARRAY_LENGTH throws ArrayIndexOutOfBoundsException.
    def helper(cur: SnapshotChildrenNode, depth: Int) {
      // KeyIndex makes leaves arrive in key order.
      cur.forEachChild(KeyIndex, { (name: String, child: DataSnapshotNode) =>
        pathBuffer(depth) = name

        child match {
          case x: SnapshotChildrenNode => helper(x, depth + 1)
          case x: SnapshotLeafNode[_]  => fn(Path.fromArray(pathBuffer, 0, depth + 1), x)
          case SnapshotNullNode        => ()
        }
      })
    }
    helper(this, 0)
  }

  override def childIterator: Iterator[(String, DataSnapshotNode)] = children.byKey.iterator

  override def keySet: SortedSet[SnapshotKey] = children.byKey.keySet

  override def hasChildren: Boolean = children.nonEmpty

  override def set(path: Path, newSnap: DataSnapshotNode): DataSnapshotNode = {
    path match {
      case Empty                => newSnap
      case pathHead :: pathTail =>
        // A priority here is stored as an ordinary child under the Priority key; only paths below
        // it are refused.
        if (pathHead != Priority || pathTail.isEmpty) {
          val oldChild = getChild(pathHead)
          val newChild = oldChild.set(pathTail, newSnap)
          // Setting an empty node deletes the child; e.g. removing b from {b:1} leaves no
          // children, so SnapshotNullNode is returned.
          if (newChild.isEmpty) {
            val newChildren = children.remove(pathHead)
            if (newChildren.isEmpty) {
              // Return the empty node
              SnapshotNullNode
            } else {
              new SnapshotChildrenNode(newChildren)
            }
          } else {
            new SnapshotChildrenNode(children.put(pathHead, newChild))
          }
        } else {
          throw new IllegalArgumentException("Cannot set at a path below .priority")
        }

    }
  }

  override def get(child: String): DataSnapshotNode = getChild(child)

  override def get(path: Path): DataSnapshotNode = path match {
    // If we're at the end of the path, we're done
    case Empty => this
    // If we're not, keep going down the path (first recursively resolve "pathTail" on the child named by "pathHead")
    case pathHead :: pathTail => getChild(pathHead).get(pathTail)
  }

  override def equals(other: Any): Boolean = other match {
    // Children are compared in key order; a priority, being a child, takes part too.
    case x: SnapshotChildrenNode => childIterator sameElements x.childIterator
    case _                       => false
  }

  override def hashCode = children.hashCode()

  /**
   * Counts this node once plus everything below it.
   */
  override def nodeCount: Long = 1L + children.nodeCount

  override def byteCount: Long = children.byteCount

  /**
   * All children nodes tie with each other whatever their content; only SnapshotMaxNode sorts
   * above them.
   */
  override def compare(that: DataSnapshotNode): Int = that match {
    case SnapshotMaxNode         => -1
    case _: SnapshotChildrenNode => 0
    case _                       => 1
  }

  override def hasDataBesides(excludedPaths: LeafTree[LeafTree.Skeleton.Sentinel]): Boolean = {
    // Deletes every excluded leaf path; emptied parents collapse, so any node left over means
    // other data exists.
    setAll(excludedPaths.leafPaths.map({ p => (p, SnapshotNullNode) })).nonEmpty
  }
}
