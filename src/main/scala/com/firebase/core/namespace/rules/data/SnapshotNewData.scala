/*
 * Exposes a written snapshot as newData: each child step descends it and links back to the parent,
 * and value, priority, child names and changes come from the wrapped node.
 */
package com.firebase.core.namespace.rules.data

import com.firebase.util.collections.path.{Priority, Path}
import com.firebase.util.data.{SnapshotNullNode, ObjectSentinel, SnapshotLeafNode, SnapshotChildrenNode, DataSnapshotNode, SparseSnapshotTree}

class SnapshotNewData(writeData: DataSnapshotNode, val parent: Option[Data]) extends NewData {
  override def immediateChild(child: String): SnapshotNewData = newDataImmediateChild(child)

  override def newDataImmediateChild(child: String): SnapshotNewData = {
    new SnapshotNewData(writeData.get(child :: Nil), Some(this))
  }

  override private[data] def calcValue(): Any = {
    // A null node gives null, a leaf its value, and a node with children ObjectSentinel.
    writeData match {
      case SnapshotNullNode => null
      case leaf: SnapshotLeafNode[_] => leaf.value
      case _: SnapshotChildrenNode => ObjectSentinel
    }
  }

  override def calcPriority(): DataSnapshotNode = {
    writeData.get(Priority)
  }

  /**
   * Children named Priority are skipped, so only real child names are listed.
   */
  override def childrenWithNewData: Iterator[String] = {
    writeData.childIterator.map {
      case (name, node) => name
    }.filterNot( name => name == Priority )
  }

  override def relativeChangeAtPath(path: Path): SparseSnapshotTree = {
    SparseSnapshotTree(writeData.get(path))
  }
}
