/*
 * Failure that carries the host now owning the namespace.
 */
package com.firebase.server.protocol

import com.firebase.core.util.QualifiedHostname

case class NamespaceMovedException(newOwner: QualifiedHostname) extends Exception("Namespace moved to " + newOwner)
