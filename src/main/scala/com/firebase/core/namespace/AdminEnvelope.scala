package com.firebase.core.namespace

import com.firebase.core.security.SecurityClaims

/**
 * Case-class equality compares the claims as well as the message.
 */
case class AdminEnvelope(val claims: SecurityClaims, val message: AdminMessage) extends NamespaceEnvelope {
  override def namePrefix = "admin"
}
