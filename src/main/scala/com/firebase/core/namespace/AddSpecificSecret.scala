/*
 * Super-user message carrying one Secret, named add_specific_secret.
 */
package com.firebase.core.namespace

import com.firebase.core.metadata.Secret

case class AddSpecificSecret(secret: Secret) extends SuperUserMessage {
  override val name = "add_specific_secret"
}
