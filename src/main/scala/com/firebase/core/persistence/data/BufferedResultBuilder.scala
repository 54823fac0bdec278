/*
 * Collects path and snapshot pairs into an FbCompositeSeq of PathedSnap values, returned as an
 * Iterable.
 */
package com.firebase.core.persistence.data

import com.firebase.util.collections.FbCompositeSeq
import com.firebase.util.data.{DataSnapshotNode, PathedSnap}

class BufferedResultBuilder
  extends FbCompositeSeq.Builder[PathedSnap]
    with DocumentResultBuilder[Iterable[PathedSnap]] {
  /**
   * Wraps the pair and delegates to the inherited single-element append.
   */
  override def +=(path: List[String], snap: DataSnapshotNode): BufferedResultBuilder.this.type = +=(PathedSnap(path, snap))
}
