/*
 * Compares the request hash sent by the client with a server hash that stats computes from the
 * snapshot's hash. A mismatch returns DataStale carrying the snapshot and that server hash; a
 * match returns success.
 */
package com.firebase.core.namespace

import com.firebase.core.stats.NamespaceStats
import com.firebase.util.data.DataSnapshotNode
import com.firebase.util.result.{Error, SideEffect}

case class RealtimeTransactionPrecondition(requestHash: String) extends Precondition {
  override def verify(stats: NamespaceStats, data: DataSnapshotNode): SideEffect[PreconditionFailed] = {
    val serverHash = stats.timeTransactionsHash(inNetty = false, data.hash)
    if(requestHash != serverHash) {
      Error(DataStale(data, serverHash))
    } else {
      SideEffect.SUCCESS
    }
  }
}
