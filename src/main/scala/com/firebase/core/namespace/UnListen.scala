/*
 * Wire message that carries only a listen spec and shares Listen's stat name.
 */
package com.firebase.core.namespace

case class UnListen(listenSpec: ListenSpec) extends WireProtocolMessage with ListenPathed {
  override val name: String = "unlisten"

  override def statName = MessageNames.Listen
}
