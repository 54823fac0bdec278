package com.firebase.core.namespace

import com.firebase.core.security.Credentials

/**
 * Case-class equality compares the credentials as well as the message.
 */
case class AdminEnvelope(val creds: Credentials, val message: AdminMessage) extends NamespaceEnvelope {
  override def namePrefix = "admin"
}
