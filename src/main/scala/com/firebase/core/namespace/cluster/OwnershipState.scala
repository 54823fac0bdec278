package com.firebase.core.namespace.cluster

import com.firebase.core.util.{DomainInfo, HostInfo, Hostname, QualifiedHostname}

import scala.concurrent.Future

/**
  * The common information about the ownership of a namespace that is universal to PlusPlus
  */
trait OwnershipState {

  /**
    * Returns true if this host is the owner of the namespace
    */
  def isLocal: Boolean

  /**
    * The externally routable hostname of the owner of the namespace. Can be used as an identifier (since there is only
    * one qualified hostname for a host) and can be used for host-to-host queries
    */
  def qualifiedHostname: QualifiedHostname

  /**
    * The internal hostname that can be used for host-to-host queries
    */
  def internalQualifiedHostname: QualifiedHostname

}

/**
 * Ownership that a single zone can answer on its own. NonZone does not extend it and instead wraps
 * one of these.
 */
trait ZoneOwnershipState extends OwnershipState

/**
  * An object representing that the current server owns the given namespace
  */
case class Local(hostInfo: HostInfo) extends ZoneOwnershipState {
  /**
   * Local always points at this host, so both hostnames come straight from hostInfo.
   */
  override def isLocal: Boolean = true
  override def qualifiedHostname: QualifiedHostname = hostInfo.qualifiedHostname
  override def internalQualifiedHostname: QualifiedHostname = hostInfo.internalQualifiedHostname
}

/**
  * Represents another server owning the given namespace
  */
case class NonLocal(qualifiedHostname: QualifiedHostname,
                    internalQualifiedHostname: QualifiedHostname,
                    override val barrier: Option[Future[Unit]]) extends ZoneOwnershipState with RequestOwnershipState {

  /**
   * handleAfter returns a copy with the barrier set and leaves this instance unchanged.
   */
  override def isLocal: Boolean = false
  def handleAfter(_barrier: Future[Unit]): NonLocal = copy(barrier = Some(_barrier))

}

object NonLocal {
  /**
   * Qualifies the given host both externally and internally; the barrier defaults to None.
   */
  def apply(owner: Hostname,
            domainInfo: DomainInfo,
            barrier: Option[Future[Unit]] = None): NonLocal = new NonLocal(
    domainInfo.qualify(owner),
    domainInfo.qualifyInternal(owner),
    barrier
  )
}

/**
  * Represents a host in a different zone owning the given namespace
  */
case class NonZone(qualifiedHostname: QualifiedHostname, zoneOwnership: ZoneOwnershipState) extends OwnershipState
    with RequestOwnershipState {

  override def isLocal: Boolean = false
  /**
   * A host in another zone has no separate internal name here, so the external one is reused.
   */
  override def internalQualifiedHostname: QualifiedHostname = qualifiedHostname
}
