package com.firebase.core.namespace.cluster

import com.firebase.core.NamespaceBundle
import com.firebase.core.util.{DomainInfo, Hostname, QualifiedHostname}

import scala.concurrent.Future

/**
 * The ownership a request is routed by: the cases below, plus NonLocal and NonZone (OwnershipState.scala)
 * for namespaces that another host or zone owns.
 */
trait RequestOwnershipState {
  def qualifiedHostname: QualifiedHostname

  /**
   * When set, the request is handled only once this completes.
   */
  def barrier: Option[Future[Unit]] = None
}

// The request is owned by this host, possibly with its namespace bundle.
case class LocalRequest(local: Local, maybeBundle: Option[NamespaceBundle]) extends RequestOwnershipState {
  override def qualifiedHostname: QualifiedHostname = local.qualifiedHostname
}

// The request belongs to another host in the same region.
case class NonLocalRequest(thisHost: Hostname, domainInfo: DomainInfo) extends RequestOwnershipState {
  override def qualifiedHostname: QualifiedHostname = domainInfo.qualify(thisHost)
}

// The request belongs to a host in another region.
case class OutOfRegionRequest(correctHost: QualifiedHostname, shouldProxy: Boolean = false) extends RequestOwnershipState {
  override def qualifiedHostname: QualifiedHostname = correctHost
}
