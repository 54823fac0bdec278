/*
 * Wire message "appCheck" that carries a raw token and is counted under the AppCheck stat.
 */
package com.firebase.core.namespace

case class AppCheck(token: RawAppCheckToken) extends WireProtocolMessage {
  override val name = "appCheck"
  override def statName = MessageNames.AppCheck
}
