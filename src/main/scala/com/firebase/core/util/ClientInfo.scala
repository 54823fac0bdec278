/*
 * Holds what is known about an incoming client request and derives from it a log string, a
 * superuser check, a profiler summary and an app label.
 */
package com.firebase.core.util

import java.net.SocketAddress

import com.firebase.core.security.JsonWebToken.AppcheckParsingResult
import com.firebase.core.security._

import scala.util.{Success, Try}

/** Information associated with an incoming client request.
  */
case class ClientInfo(remoteAddress: SocketAddress,
                      userAgent: Option[UserAgentSummary],
                      isForgeRequest: Boolean = false,
                      gmpAppId: Option[String] = None,
                      appcheckToken: Option[AppcheckParsingResult] = None,
                      originalClaims: Try[SecurityClaims] = Success(SecurityClaims(None, None)),
                      originalCredentials: Option[Credentials] = None) {

  /**
   * Missing credentials fall back to Credentials.empty, so callers never handle an Option.
   */
  val credentials: Credentials = originalCredentials.getOrElse(Credentials.empty)

  override def toString = {
    val forge = if (isForgeRequest) ", isForge: true" else ""
    // A forge request with no user agent prints "unknown/<address>, isForge: true".
    s"${userAgent.map(_.toStatsString).getOrElse("unknown")}/${remoteAddress.toString}$forge"
  }

  /** Is this connection authenticated as super_user by the GCloud Auth?  */
  def isSuperUser: Boolean = {
    // A failed claims parse, a missing token or a token that isn't a GCloudToken all count as not
    // superuser.
    originalClaims.toOption.flatMap(_.authToken) match {
      case Some(gcToken: GCloudToken) => gcToken.role == GCloudRole.SuperUser
      case _ => false
    }
  }

  def profilerClientInfo: ProfilerClientInfo = {
    ProfilerClientInfo(remoteAddress, userAgent)
  }

  /** Human readable app identifier of this request */
  def appIdLabel: String = gmpAppId.getOrElse(if (isForgeRequest) "[forge]" else "[unknown]")
}
