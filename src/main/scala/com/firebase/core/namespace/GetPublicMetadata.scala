/*
 * A singleton data message with no arguments, whose stats are counted under MessageNames.Admin
 * rather than under a name of its own.
 */
package com.firebase.core.namespace

case object GetPublicMetadata extends DataMessage {
  override val name: String = "get_public_metadata"
  override def statName = MessageNames.Admin
}
