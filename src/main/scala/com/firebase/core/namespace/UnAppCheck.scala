/*
 * Wire message "unAppCheck" with no fields, counted under the same AppCheck stat as AppCheck.
 */
package com.firebase.core.namespace

case class UnAppCheck() extends WireProtocolMessage {
  override val name = "unAppCheck"
  override val statName = MessageNames.AppCheck
}
