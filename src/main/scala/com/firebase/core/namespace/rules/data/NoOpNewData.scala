/*
 * Gives newData that reads the same namespace as current data, through NoOpReadTracker so nothing
 * is recorded, and reports no changes.
 */
package com.firebase.core.namespace.rules.data

import com.firebase.util.collections.path.Path
import com.firebase.util.data._

import scala.collection.Iterator

class NoOpNewData(backwardsPath: Path, nsAccess: NamespaceAccess, parent: Option[NewData])
                 (implicit rctx: ReadContext) extends CurrentData(backwardsPath, nsAccess, NoOpReadTracker, parent) with NewData {
  override def newDataImmediateChild(childName: String): NewData = {
    // Paths are kept leaf-first, so the child name is prepended and this node becomes its parent.
    new NoOpNewData(childName :: backwardsPath, nsAccess, Some(this))
  }

  override def childrenWithNewData: Iterator[String] = Iterator.empty

  override def relativeChangeAtPath(path: Path): SparseSnapshotTree = SparseSnapshotTree.empty
}
