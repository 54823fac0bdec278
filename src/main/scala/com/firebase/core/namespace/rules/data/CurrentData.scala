/*
 * Represents stored data at a path, built one key at a time by immediateChild. Value and priority
 * reads are first recorded in the shared ReadTracker and then fetched through NamespaceAccess. A
 * path that fails validation returns null without reading.
 */
package com.firebase.core.namespace.rules.data

import com.firebase.util.collections.path.{Path, Priority, validateFirebasePath}
import com.firebase.util.data.{DataSnapshotNode, ReadContext}

case class CurrentData(backwardsPath: Path, nsAccess: NamespaceAccess, readTracker: ReadTracker, parent: Option[Data])(implicit rctx: ReadContext) extends Data {

  /**
   * Keys are prepended, so for example backwardsPath List("c","b","a") gives path a/b/c.
   */
  lazy val path: Path = backwardsPath.reverse

  lazy val pathisInvalid: Boolean = validateFirebasePath(path).isError

  def immediateChild(child: String): CurrentData = {
    CurrentData(child :: backwardsPath, nsAccess, readTracker, Some(this))
  }

  override def calcValue(): Any = {
    if (pathisInvalid) {
      //Short-circuit if we know the path has an invalid key.
      null
    } else {
      readTracker.trackRead(path)
      nsAccess.readShallowData(path).asScala
    }
  }

  override def calcPriority(): DataSnapshotNode = {
    if (pathisInvalid) {
      //Short-circuit if we know the path has an invalid key.
      null
    } else {
      readTracker.trackRead(path)
      // The Priority key is appended to the path, so priority is read as a child node under path.
      nsAccess.readData(path :+ Priority)
    }
  }

  def resetReadTracker(): Unit = {
    readTracker.reset()
  }
}
