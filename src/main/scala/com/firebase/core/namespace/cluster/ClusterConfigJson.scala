/*
 * Holds a parsed cluster config and flattens each server's optional namespace list into a
 * namespace-to-Hostname lookup, keeping a fallback hostname alongside.
 */
package com.firebase.core.namespace.cluster

import com.firebase.core.util.Hostname

case class ClusterConfigJson(servers: Map[String, ServerJson], fallbackHostname: Option[String]) {

  // Maps each namespace listed by a server to that server's hostname
  def overrides: Map[String, Hostname] = {
    val builder = Map.newBuilder[String, Hostname]
    for ((hostString, serverInfo) <- servers) {
      val hostname = new Hostname(hostString)
      // A server whose namespaces is None adds nothing.
      for (namespaces <- serverInfo.namespaces) {
        for (namespace <- namespaces) {
          // If two servers list the same namespace, the server iterated later wins.
          builder += (namespace -> hostname)
        }
      }
    }
    builder.result()
  }
}
