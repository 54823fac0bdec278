/*
 * Wire message that carries a path and a data snapshot, is named "ondisconnect_put", and has
 * OnDisconnect as its stat name.
 */
package com.firebase.core.namespace

import com.firebase.util.collections.path.Path

import com.firebase.util.data.DataSnapshotNode

case class OnDisconnectPut(override val path: Path, data: DataSnapshotNode) extends WireProtocolMessage
with Pathed with BatchedWrite {
  override val name: String = "ondisconnect_put"

  override def statName = MessageNames.OnDisconnect
}
