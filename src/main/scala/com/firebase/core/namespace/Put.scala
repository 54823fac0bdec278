/*
 * Put write message: one snapshot node for a path, sent on the wire as "put".
 */
package com.firebase.core.namespace

import com.firebase.util.collections.path.Path
import com.firebase.util.data.{DataSnapshotNode, SparseSnapshotTree}

case class Put(
  override val path: Path,
  data: DataSnapshotNode,
  writeOptions: WriteOptions)
extends DataMessage
with WireProtocolMessage
with BatchedWrite
with Write {
  /**
   * The single node is wrapped in a SparseSnapshotTree, so WriteData takes the same tree type as
   * it does for Merge.
   */
  override val writeData = WriteData(path, SparseSnapshotTree(data))
  override val name = "put"
  override def statName = MessageNames.Put
}
