/*
 * Wraps a super-user message and replaces the envelope timeout with the super-user constant.
 */
package com.firebase.core.namespace

case class SuperUserEnvelope(val message: SuperUserMessage) extends NamespaceEnvelope {
  override val timeout = NamespaceEnvelope.SUPER_USER_TIMEOUT
  override def namePrefix = "super_user"
}
