/*
 * Internal message carrying a data client with its credentials and protocol on credential
 * expiration; stats count it under Internal.
 */
package com.firebase.core.namespace

import MessageNames.Internal
import com.firebase.core.namespace.client.DataClientActor.DataClientRef
import com.firebase.core.security.Credentials
import com.firebase.util.misc.Protocol

case class CredentialExpired(client: DataClientRef, credential: Credentials, protocol: Protocol)
extends InternalMessage {
  override val name = "credential expiration"
  override def statName = Internal
}
