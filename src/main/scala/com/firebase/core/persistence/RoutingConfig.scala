/*
 * Versioned routing snapshot that resolves a namespace's owner host from explicit overrides or the
 * virtual-node topology, with cluster, vnode and override hashes delegated to ClusterConfig.
 * toString prints only version, timestamp and pending flag, leaving out vnodes and overrides.
 */
package com.firebase.core.persistence

import com.firebase.core.namespace.cluster.{ClusterConfig, VirtualTopology}
import com.firebase.core.util.Hostname

import scala.collection.immutable.SortedMap

case class RoutingConfig(vnodes: VirtualTopology,
                         overrides: SortedMap[String, Hostname],
                         version: Int,
                         timestampMs: Long,
                         pending: Boolean) extends IRoutingConfig {

  /**
   * An override always wins: a namespace found in overrides never reaches the vnode lookup, whose
   * result supplies its nss host.
   */
  def getOwner(ns: String): Hostname = overrides.get(ns) match {
    case Some(nss) => nss
    case None => vnodes.getNamespaceOwner(ns).nss
  }

  override def toString: String =
    s"RoutingConfig(version=$version, timestampMs=$timestampMs, pending=$pending)"

  override def clusterHash: String = ClusterConfig.computeHash(vnodes, overrides)

  override def vnodeMappingHash: String = ClusterConfig.computeVNodeMappingHash(vnodes)

  override def overridesMappingHash: String = ClusterConfig.hashOverrides(overrides)
}
