/*
 * A field-less "unauth" wire message, counted under the Auth statistic name.
 */
package com.firebase.core.namespace

case class UnAuth() extends WireProtocolMessage {
  override val name = "unauth"
  override val statName = MessageNames.Auth
}
