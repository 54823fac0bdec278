package com.firebase.server.router.decoder

import java.net.SocketAddress

/**
 * A [[java.net.SocketAddress]] wrapper around an IP address given as a string.
 *
 * @param address The IP address as a [[String]].
 */
class IpAddress(val address: String) extends SocketAddress {
  override def toString() = address

  override def equals(obj: Any) = obj match {
    case x: IpAddress => x.address == address
    case _            => false
  }

  /**
   * Derived from address alone to stay consistent with equals.
   */
  override def hashCode() = address.hashCode
}
