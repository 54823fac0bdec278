/*
 * Singleton client-management message whose name is "close".
 */
package com.firebase.core.namespace

case object CloseClient extends ClientManagementMessage {
  override val name: String = "close"
}
