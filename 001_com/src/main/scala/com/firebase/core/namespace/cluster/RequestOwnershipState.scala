package com.firebase.core.namespace.cluster

import com.firebase.core.NamespaceBundle
import com.firebase.core.util.{DomainInfo, Hostname, QualifiedHostname}

/**
 * Sealed, so every ownership state is one of the three cases below, and the compiler warns on
 * matches that miss one.
 */
sealed trait RequestOwnershipState

// The request is owned by this host, possibly with its namespace bundle.
case class LocalRequest(maybeBundle: Option[NamespaceBundle]) extends RequestOwnershipState

// The request belongs to another host in the same region.
case class NonLocalRequest(thisHost: Hostname, domainInfo: DomainInfo) extends RequestOwnershipState

// The request belongs to a host in another region.
case class OutOfRegionRequest(correctHost: QualifiedHostname, shouldProxy: Boolean) extends RequestOwnershipState
