/*
 * A data message that writes a snapshot to a path under a Precondition and WriteOptions, and is
 * also typed as a Read and a BatchedWrite.
 */
package com.firebase.core.namespace

import com.firebase.util.collections.path.Path
import com.firebase.util.data.{DataSnapshotNode, SparseSnapshotTree}

case class Transaction(override val path: Path,
                       data: DataSnapshotNode,
                       precondition: Precondition,
                       writeOptions: WriteOptions)
  extends DataMessage with WireProtocolMessage with Write with BatchedWrite with Read
{
  /**
   * This is a val, so it is built once when the message is created: the whole snapshot is wrapped
   * in a SparseSnapshotTree at this message's path.
   */
  override val writeData = WriteData(path, SparseSnapshotTree(data))
  override val name     = "transaction"
  override def statName = MessageNames.Transaction
}
