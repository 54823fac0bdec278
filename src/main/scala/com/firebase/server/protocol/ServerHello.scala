/*
 * Builds the hello message from a timestamp, version, domain name and session id. The HostInfo
 * overload stamps it with System.currentTimeMillis.
 */
package com.firebase.server.protocol

import com.firebase.core.util.{HostInfo, QualifiedHostname}

object ServerHello {
  def apply(timestamp: Long, version: String, domain: QualifiedHostname, sessionId: String): ConnectionMessage =
    ConnectionMessage(ServerHelloPayload(ServerHelloParams(timestamp, version, domain.domainName, sessionId)))

  def apply(version: String, sessionId: String, hostInfo: HostInfo): ConnectionMessage =
    ServerHello(System.currentTimeMillis(), version, hostInfo.qualifiedHostname, sessionId)
}
