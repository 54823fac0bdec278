package com.firebase.util.data

import com.firebase.util.collections.path.{Empty, Path, Priority}
import com.firebase.util.collections.tree.LeafTree

case object SnapshotNullNode extends DataSnapshotNode {
  val nodeCount: Long = 0L
  val byteCount: Long = 0L
  val bsonByteCount: Long = 0L
  val isEmpty = true
  override def hasChild(childName: String) = false

  override def indexed(index: IndexDefinition[_]): DataSnapshotNode = this

  override def isIndexed(index: IndexDefinition[_]): Boolean = true

  /**
   * Case order matters: an empty newSnap is checked first, so deleting anything under the empty
   * node is a no-op.
   */
  override def set(path: Path, newSnap: DataSnapshotNode): DataSnapshotNode = path match {
    // If the new snap is empty, we're still at the empty node
    case _ if newSnap.isEmpty           => this
    // Setting a .priority on an empty node results in another empty node
    case Priority :: _                  => this
    // If we're at the end of the path, we're done
    case Empty                          => newSnap
    // If we're not, keep going down the path (first recursively resolve "pathTail" on the child named by "pathHead")
    case pathHead :: pathTail           =>
      // Builds one single-child node per segment, e.g. set(a/b, 1) gives {a: {b: 1}}.
      val newChild = set(pathTail, newSnap)
      if (newChild.isEmpty) {
        // Setting a child to an empty node in an empty node gives you another empty node
        this
      } else {
        new SnapshotChildrenNode(SnapshotChildren(pathHead, newChild))
      }
  }

  override def get(path: Path): DataSnapshotNode = this

  override def compare(other: DataSnapshotNode): Int = other match {
    case _: SnapshotDeferredValueNode => 1              // deferred values sort below this
    case x if this == x =>  0                              // if other are the same, we must be the same
    case _ => -1                                        // all other leaf nodes are > this
  }

  /**
   * One shared object, so no memory is counted per use.
   */
  override def memorySize: Long = 0L

  override def hasDataBesides(excludedPaths: LeafTree[LeafTree.Skeleton.Sentinel]) = false
}
