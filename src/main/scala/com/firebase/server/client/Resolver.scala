/*
 * Resolves a qualified hostname to a socket address and picks the Netty channel class for
 * connecting. DnsResolver does a blocking name lookup. When no port is given it uses the External
 * SSL provider's default port. The lookup runs inside a pluggable timer that by default just
 * evaluates it. The companion object also parses host strings and URIs into hosts and ports.
 */
package com.firebase.server.client

import java.net.{InetAddress, InetSocketAddress, SocketAddress, URI}

import io.netty.channel.epoll.{Epoll, EpollSocketChannel}
import io.netty.channel.Channel
import io.netty.channel.socket.nio.NioSocketChannel
import com.firebase.core.util.QualifiedHostname

import scala.util.Try

class DnsResolver(val timer: Resolver.Timer = Resolver.defaultTimer)
  extends Resolver {

  val sslProvider: SslProvider = SslProvider.External

  override def resolve(qualifiedHostname: QualifiedHostname): Try[SocketAddress] = {
    val port = qualifiedHostname.maybePort.getOrElse(sslProvider.defaultPort)
    // The lookup is passed by name, so the timer can wrap the lookup itself. Try captures lookup
    // failures such as an unknown host.
    Try(timer(new InetSocketAddress(InetAddress.getByName(qualifiedHostname.fqdn), port)))
  }

  override def channelClass: Class[_ <: Channel] =
    // Epoll is used where the native transport loads; otherwise NIO.
    if (Epoll.isAvailable) classOf[EpollSocketChannel] else classOf[NioSocketChannel]

}

object Resolver {
  type Timer = (=> SocketAddress) => SocketAddress

  val Default: Resolver = new DnsResolver()

  def describe(uri: URI): String = {
    val port = getPort(uri)
    if (port < 0) uri.getHost else s"${uri.getHost}:$port"
  }

  private[client] def split(hostname: String, defaultPort: Int = -1): (String, Int) = {
    val parts = hostname.split(':')
    // "h:8080" gives ("h", 8080); "h" and "a:b:c" both fall back to defaultPort with the first
    // part as host; a non-numeric port throws.
    if (parts.length == 2) (parts(0), parts(1).toInt) else (parts(0), defaultPort)
  }

  private[client] def getPort(uri: URI, defaultPort: Int = -1): Int = {
    if (uri.getPort < 0) {
      uri.getScheme.toLowerCase match {
        case "http" => QualifiedHostname.DEFAULT_HTTP_PORT
        case "https" => QualifiedHostname.DEFAULT_SSL_PORT
        case _ => defaultPort
      }
    } else uri.getPort
  }

  private[client] def defaultTimer[T](action: => T): T = action

}

trait Resolver {

  def resolve(qualifiedHostname: QualifiedHostname): Try[SocketAddress]

  def channelClass: Class[_ <: Channel]

}
