/*
 * Resolves a qualified hostname to a socket address and picks a Netty channel class for the
 * platform. When the hostname has no port, the SSL provider's default port is used, and each
 * lookup runs inside the implementer's timer.
 */
package com.firebase.server.client

import java.net.{ InetAddress, InetSocketAddress, SocketAddress }

import com.firebase.core.util.QualifiedHostname
import com.firebase.server.client.Resolver.Timer
import io.netty.channel.Channel
import io.netty.channel.epoll.{ Epoll, EpollSocketChannel }
import io.netty.channel.socket.nio.NioSocketChannel

import scala.util.Try

trait DnsResolution {

  def sslProvider: SslProvider

  def timer: Timer

  def resolve(qualifiedHostname: QualifiedHostname): Try[SocketAddress] = {
    val port = qualifiedHostname.maybePort.getOrElse {
      sslProvider.defaultPort
    }
    doResolve(qualifiedHostname.fqdn, port)
  }

  def doResolve(hostname: String, port: Int): Try[SocketAddress] = {
    // Lookup failures, such as an unknown host, come back as a Failure instead of being thrown.
    Try {
      timer {
        new InetSocketAddress(InetAddress.getByName(hostname), port)
      }
    }
  }

  def channelClass: Class[_ <: Channel] =
    // Uses native epoll where Netty reports it available, otherwise NIO.
    if (Epoll.isAvailable) {
      classOf[EpollSocketChannel]
    } else {
      classOf[NioSocketChannel]
    }

}
