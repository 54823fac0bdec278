/*
 * Wire message that pairs a listen spec with its hashes and is named "listen".
 */
package com.firebase.core.namespace

case class Listen(listenSpec: ListenSpec, hashes: ListenHash) extends WireProtocolMessage
with Suspendable with ListenPathed with ParallelRead {
  override val name: String = "listen"

  override def statName = MessageNames.Listen
}
