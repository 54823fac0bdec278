/*
 * Merge write message: a sparse tree of child values at a path, sent on the wire as "merge".
 */
package com.firebase.core.namespace

import com.firebase.util.collections.path.Path
import com.firebase.util.data.SparseSnapshotTree

case class Merge(
  override val path: Path,
  data: SparseSnapshotTree,
  writeOptions: WriteOptions)
  extends DataMessage
  with WireProtocolMessage
  with BatchedWrite
  with Write {

  /**
   * The tree goes in as is, where Put must wrap its single node first.
   */
  override val writeData = WriteData(path, data)
  override val name = "merge"
  override def statName = MessageNames.Merge

}
