/*
 * Admin message named "remove_namespace_secret" that carries exactly one Secret.
 */
package com.firebase.core.namespace

import com.firebase.core.metadata.Secret

case class RemoveSecret(secret:Secret) extends AdminMessage {
  override val name: String = "remove_namespace_secret"
}
