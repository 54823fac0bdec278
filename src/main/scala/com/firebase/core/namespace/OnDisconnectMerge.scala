/*
 * Wire message "ondisconnect_merge" that pairs a path with a SparseSnapshotTree merge tree; it is
 * batched and counted under the OnDisconnect stat.
 */
package com.firebase.core.namespace

import com.firebase.util.collections.path.Path
import com.firebase.util.data.SparseSnapshotTree

case class OnDisconnectMerge(override val path: Path, mergeTree: SparseSnapshotTree) extends
  WireProtocolMessage with Pathed with BatchedWrite {
  override val name = "ondisconnect_merge"
  override def statName = MessageNames.OnDisconnect
}
