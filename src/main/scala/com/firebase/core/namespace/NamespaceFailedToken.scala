/*
 * An error token for a namespace failure, holding a string key, with type name namespace-failed.
 */
package com.firebase.core.namespace

import com.firebase.util.logging.ErrorToken

private[namespace] case class NamespaceFailedToken(key: String) extends ErrorToken {
  val typeName = "namespace-failed"
}
