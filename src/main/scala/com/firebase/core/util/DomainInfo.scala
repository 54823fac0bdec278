/*
 * Holds the external, internal, multi-region and US-central domain parts and turns a subdomain or
 * namespace into a QualifiedHostname by delegating to the external or internal DomainParts. The
 * companion fills all four from configuration keys, and validDomains gathers every configured
 * suffix plus one fixed local suffix.
 */
package com.firebase.core.util

import org.apache.commons.configuration.Configuration

case class DomainInfo(externalDomain: DomainParts,
                      internalDomain: DomainParts,
                      multiRegionDomain: DomainParts = DomainParts("firebasedatabase-staging.app", None),
                      usCentralDomain: DomainParts = DomainParts("firebaseio-staging.com", None)
                     ) {

  def qualifyInternal(subdomain: Hostname): QualifiedHostname = {
    internalDomain.qualify(subdomain)
  }

  def qualify(subdomain: Hostname): QualifiedHostname = {
    externalDomain.qualify(subdomain)
  }

  def qualify(namespace: String): QualifiedHostname = {
    externalDomain.qualify(namespace)
  }

  /**
   * Qualifies against the internal domain, then uses the case-class copy to replace whatever port
   * the result had with the given one.
   */
  def qualifyInternalOn(subdomain: Hostname, port: Int): QualifiedHostname = {
    val qualified = qualifyInternal(subdomain)
    qualified.copy(maybePort = Some(port))
  }

  /**
   * Because this is a Set, suffixes that coincide collapse, so the result can hold fewer than five
   * entries.
   */
  def validDomains: Set[String] = {
    Set(
      externalDomain.suffix,
      internalDomain.suffix,
      "fblocal.com",
      multiRegionDomain.suffix,
      usCentralDomain.suffix
    )
  }

}

object DomainInfo {

  def loadFromConfigOrThrow(config: Configuration): DomainInfo = {
    val externalDomain = DomainParts.fromConfigOrThrow(config, "server.domain")
    val internalDomain = DomainParts.fromConfigOrThrow(config, "server.internal_domain")

    val usCentralDomain = DomainParts.fromConfigOrThrow(config, "server.uscentral_domain")
    val multiregionDomain = DomainParts.fromConfigOrThrow(config, "server.multiregion_domain")

    // Arguments are positional, so the multi-region value must stay third and the US-central value
    // fourth; on this path the constructor defaults are never used.
    DomainInfo(
      externalDomain,
      internalDomain,
      multiregionDomain,
      usCentralDomain
    )
  }

}
