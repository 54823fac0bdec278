/*
 * Checks whether a bearer access token grants super-user rights, answering with a Future of
 * GCloudToken. checkPermissions grants a configured test key at once; otherwise it counts a verify
 * request in the namespace and global stats and hands off to requestPermissions. That method sends
 * a GET to the metastore and completes a promise from the response status or the transport
 * failure, counting every failure in both stats.
 */
package com.firebase.server.router.iam

import com.firebase.core.metadata.Project
import com.firebase.core.security.CloudResourceManagerPermissionDenied
import com.firebase.core.security.CrmClient
import com.firebase.core.security.GCloudRole
import com.firebase.core.security.GCloudToken
import com.firebase.core.stats.GlobalStats
import com.firebase.core.stats.NamespaceStats
import com.firebase.core.util.ClientInfo
import com.firebase.server.client.HttpBesieger
import com.firebase.util.logging.Logging
import io.netty.buffer.Unpooled
import io.netty.channel.EventLoopGroup
import io.netty.handler.codec.http.HttpHeaders
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpResponseStatus

import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.concurrent.Promise
import scala.util.Failure
import scala.util.Success

/**
 * With only a message, cause stays null and the exception carries no cause.
 */
case class CrmHttpFailure(msg: String, cause: Throwable = null) extends Exception(msg, cause)

case class InternalHttpCrmClient(httpClient: HttpBesieger, eventLoop: EventLoopGroup, testSuperKey: Option[String])
                                (implicit context: ExecutionContext)
    extends CrmClient with Logging {
  override def checkPermissions(nsStats: Option[NamespaceStats], project: Option[Project],
                                accessToken: String, clientInfo: ClientInfo,
                                authVar: Option[Map[String, Any]]): Future[GCloudToken] = {
    // A token matching testSuperKey (only set in test environments) is
    // immediately granted a SuperUser GCloudToken.
    if (testSuperKey.contains(accessToken)) {
      error(() => "testSuperKey matched. This should never happen outside test environment!")
      Future.successful(GCloudToken(accessToken, GCloudRole.SuperUser, None, None))
    } else {
      // The request is counted before any network call, so each non-test check adds one, whether
      // it later succeeds or fails.
      nsStats.foreach(_.logSuperTokenVerifyRequests())
      GlobalStats.logSuperTokenVerifyRequests()
      requestPermissions(nsStats, accessToken)
    }
  }
  /**
   * Verifies the given access token with the metastore's /verify_token endpoint.
   */
  private def requestPermissions(nsStats: Option[NamespaceStats], accessToken: String): Future[GCloudToken] = {
    val p = Promise[GCloudToken]

    // Both failure counters move together, and the promise fails through this helper only, keeping
    // the failure count in step with failed checks.
    def fail(cause: Throwable): Promise[GCloudToken] = {
      nsStats.foreach(_.logSuperTokenVerifyFailures())
      GlobalStats.logSuperTokenVerifyFailures()
      p.failure(cause)
    }

    val req = httpClient.newRequest("/verify_token", HttpMethod.GET, Unpooled.EMPTY_BUFFER)
    HttpHeaders.setHeader(req, "Authorization", s"Bearer $accessToken")

    httpClient.send(req).onComplete {
      case Success(resp) =>
        // Only exactly 200 grants SuperUser; any other success status, such as 204, becomes a
        // CrmHttpFailure.
        if (resp.getStatus == HttpResponseStatus.OK) {
          p.success(GCloudToken(accessToken, GCloudRole.SuperUser, None, None))
        } else if (resp.getStatus == HttpResponseStatus.FORBIDDEN) {
          fail(CloudResourceManagerPermissionDenied)
        } else {
          fail(CrmHttpFailure(s"Non-200 server response from metastore: \n$resp}"))
        }
        // The response is released after its status has been read, on each status branch.
        resp.release()

      case Failure(t) =>
        // The request to the metastore itself failed.
        fail(CrmHttpFailure(s"Unknown exception caught while fetching gcloud permissions from metastore", t))
    }

    p.future
  }
}
