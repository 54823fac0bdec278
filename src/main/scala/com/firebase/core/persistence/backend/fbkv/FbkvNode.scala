/*
 * Identifies one fbkv replica by host and port, rendered as host:port.
 */
package com.firebase.core.persistence.backend.fbkv

/**
 * One fbkv replica server.
 */
case class FbkvNode(host: String, port: Int)

object FbkvNode {
  def fbkvNodeToAddressString(node: FbkvNode): String = s"${node.host}:${node.port}"
}
