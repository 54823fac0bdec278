/*
 * Wire message "ondisconnect_cancel" for a single path; it is a batched write that shares the
 * OnDisconnect stat with merges.
 */
package com.firebase.core.namespace

import com.firebase.util.collections.path.Path

case class OnDisconnectCancel(override val path: Path) extends WireProtocolMessage with Pathed with BatchedWrite {
  override val name = "ondisconnect_cancel"
  override def statName = MessageNames.OnDisconnect
}
