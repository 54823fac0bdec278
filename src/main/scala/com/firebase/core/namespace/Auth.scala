/*
 * Wire message "auth" that carries credentials; unlike the App Check messages, it is also a
 * BatchedWrite.
 */
package com.firebase.core.namespace

import com.firebase.core.security.Credentials

case class Auth(creds: Credentials) extends WireProtocolMessage with BatchedWrite {
  override val name = "auth"
  override def statName = MessageNames.Auth
}
