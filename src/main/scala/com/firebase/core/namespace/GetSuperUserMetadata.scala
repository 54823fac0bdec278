/*
 * Superuser message whose name, get_full_metadata, marks a full metadata request.
 */
package com.firebase.core.namespace

case object GetSuperUserMetadata extends SuperUserMessage {
  override val name = "get_full_metadata"
}
