/*
 * Defines the read operations that the rules data classes need from the namespace: shallow reads,
 * full snapshot reads, and checks for children or data outside an excluded set.
 */
package com.firebase.core.namespace.rules.data

import com.firebase.util.collections.path.Path
import com.firebase.util.collections.tree.LeafTree.Skeleton
import com.firebase.util.data.ServerValuesResolver.ShallowDataReader
import com.firebase.util.data.{DataSnapshotNode, ReadContext, ShallowData}

/**
 * An interface for the namespace to expose methods we need
 */
trait NamespaceAccess extends ShallowDataReader {
  override def readShallowData(path: Path)(implicit rctx: ReadContext): ShallowData

  private[namespace] def childrenBesides(path: Path, excludedChildren: Set[String])(implicit rctx: ReadContext): Set[String]

  /**
   * Used when deciding whether deleting the listed children leaves the node otherwise empty.
   */
  private[namespace] def hasDataBesides(path: Path, excluded: Skeleton)(implicit rctx: ReadContext): Boolean

  private[namespace] def readData(path: Path)(implicit rctx: ReadContext): DataSnapshotNode
}
