package com.firebase.core.util

/**
 * Bundles a host with its zone and computes its public and internal qualified hostnames once.
 */
case class HostInfo(thisHost: Hostname, zone: String, domainInfo: DomainInfo) {
  val qualifiedHostname: QualifiedHostname = domainInfo.qualify(thisHost)
  val internalQualifiedHostname: QualifiedHostname = domainInfo.qualifyInternal(thisHost)

}
