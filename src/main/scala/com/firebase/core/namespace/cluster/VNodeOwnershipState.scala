package com.firebase.core.namespace.cluster

import com.firebase.core.util.{HostInfo, Hostname}

import scala.concurrent.Future

/**
  * The ownership of a single vnode: the host (nss) that holds it, and whether it is still being moved there.
  */
sealed trait VNodeOwnershipState {
  def nss: Hostname
  def isPendingMigration: Boolean
  def toZoneOwnershipState(hostInfo: HostInfo): ZoneOwnershipState
}

case class VNodeAssigned(nss: Hostname) extends VNodeOwnershipState {
  override def isPendingMigration: Boolean = false
  override def toZoneOwnershipState(hostInfo: HostInfo): ZoneOwnershipState =
    if (nss == hostInfo.thisHost) Local(hostInfo) else NonLocal(nss, hostInfo.domainInfo)
}

/**
  * A vnode this host is handing to nss. Requests already go to nss, which handles them once the barrier completes.
  */
case class VNodeMigrating(nss: Hostname, barrier: Future[Unit]) extends VNodeOwnershipState {
  override def isPendingMigration: Boolean = true
  override def toZoneOwnershipState(hostInfo: HostInfo): ZoneOwnershipState =
    NonLocal(nss, hostInfo.domainInfo, Some(barrier))
}
