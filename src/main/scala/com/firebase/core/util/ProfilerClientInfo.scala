package com.firebase.core.util

import java.net.{InetSocketAddress, SocketAddress}

import scala.language.implicitConversions

/**
 * Connection details of a client, as used for profiling.
 */
case class ProfilerClientInfo(remoteAddress: SocketAddress, userAgent: Option[UserAgentSummary]) {
  /**
   * For a socket address, only the IP text is returned, without the port. Other address types fall
   * back to their own toString.
   */
  def remoteIp: String = remoteAddress match {
    case inet: InetSocketAddress => inet.getAddress.getHostAddress
    case other => other.toString
  }
}

object ProfilerClientInfo {
  /**
   * This reads the profiling view already held by the ClientInfo rather than building a new one.
   * Implicit, so a ClientInfo can be given where profiling expects its view.
   */
  implicit def fromClientInfo(clientInfo: ClientInfo): ProfilerClientInfo = clientInfo.profilerClientInfo
  implicit def fromClientInfoOption(clientInfo: Option[ClientInfo]): Option[ProfilerClientInfo] = clientInfo.map(_.profilerClientInfo)
}
