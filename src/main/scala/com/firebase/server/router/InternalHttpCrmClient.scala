/*
 * Checks a GCloud access token by sending GET /verify_token through an HTTP client and turns the
 * answer into a superuser token or a failure. checkPermissions first compares the token with the
 * optional testSuperKey and answers at once on a match. Otherwise it counts the request and calls
 * requestPermissions, which completes one promise per call. A 200 grants, a 403 denies, and any
 * other status or send failure is retried on the event loop under a backoff strategy. The same
 * event loop backs the implicit execution context that runs the response callbacks.
 */
package com.firebase.server.router

import com.firebase.core.metadata.Project
import com.firebase.core.security.{CloudResourceManagerClient, CloudResourceManagerPermissionDenied, GCloudSuperUser, GCloudToken}
import com.firebase.core.stats.GlobalStats
import com.firebase.server.client.HttpBesieger
import com.firebase.server.util._
import com.firebase.util.backoffStrategy.{BackoffStrategy, FibonacciBackoffStrategy}
import com.firebase.util.logging.Logging
import io.netty.buffer.Unpooled
import io.netty.channel.EventLoopGroup
import io.netty.handler.codec.http.{HttpHeaders, HttpMethod, HttpResponseStatus}
import scala.concurrent.duration.{DurationInt, DurationLong}
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.{Failure, Success}

class InternalHttpCrmClient(private[this] val httpClient: HttpBesieger,
                            private[this] val eventLoop: EventLoopGroup,
                            private[this] val testSuperKey: Option[String],
                            private[this] val retryStrategy: BackoffStrategy = FibonacciBackoffStrategy)
  extends CloudResourceManagerClient
    with Logging {

  /**
   * The send callback runs on this event-loop context, so responses are handled on the same loop
   * that schedules retries.
   */
  implicit private final val context: ExecutionContext =
    NettyExecutionContext.eventLoopToExecutionContext(eventLoop)

  /**
   * Each issued token expires 3600 seconds after the current time.
   */
  private final val GCLOUD_TOKEN_EXPIRATION: Long = 1.hour.toSeconds

  /**
   * Verifies the access token against the metastore via GET /verify_token.
   */
  override def checkPermissions(namespace: String,
                                project: Option[Project],
                                accessToken: String,
                                authVar: Option[Map[String, Any]]): Future[GCloudToken] =
    // A None testSuperKey matches no token; only an exact match with a Some skips the request.
    if (testSuperKey.contains(accessToken)) {
      error(() => "testSuperKey matched. This should never happen outside test environment!")
      // Milliseconds are truncated to whole seconds, e.g. 1500 ms becomes 1 s, so the expiry is
      // 3601.
      val curTime = System.currentTimeMillis().milliseconds.toSeconds
      Future successful GCloudToken(accessToken, GCloudSuperUser, curTime + GCLOUD_TOKEN_EXPIRATION, None)
    } else {
      GlobalStats.logSuperTokenVerifyRequests()
      // The configured strategy starts the chain; each retry carries forward the strategy returned
      // by nextDelay.
      requestPermissions(accessToken, retryStrategy)
    }

  private def requestPermissions(accessToken: String, backoffStrategy: BackoffStrategy): Future[GCloudToken] = {
    val p = Promise[GCloudToken]()

    // Counts the failure before failing the promise. Each response branch completes p exactly
    // once, directly or through a retry.
    def fail(cause: Throwable) = {
      GlobalStats.logSuperTokenVerifyFailures()
      p failure cause
    }

    // A server error or a transport failure is retried after the strategy's next delay, and the
    // retry's outcome completes p; once the strategy is spent, the failure stands.
    def retry(cause: Throwable) = backoffStrategy.nextDelay match {
      case Some((delay, nextStrategy)) =>
        // Passing nextStrategy advances the backoff sequence, so repeated server errors eventually
        // reach the None case.
        p completeWith eventLoop.delayedFuture(delay)(requestPermissions(accessToken, nextStrategy))
      case None => fail(cause)
    }

    val req = httpClient.newRequest("/verify_token", HttpMethod.GET, Unpooled.EMPTY_BUFFER)
    // The body is empty; the token travels only in this bearer header.
    HttpHeaders.setHeader(req, "Authorization", s"Bearer $accessToken")
    httpClient.send(req) onComplete {
      case Success(resp) =>
        if (resp.getStatus == HttpResponseStatus.OK) {
          val curTime = System.currentTimeMillis().milliseconds.toSeconds
          p success GCloudToken(accessToken, GCloudSuperUser, curTime + GCLOUD_TOKEN_EXPIRATION, None)
        } else if (resp.getStatus == HttpResponseStatus.FORBIDDEN) {
          // A 403 is final and is not retried, unlike other non-200 statuses.
          fail(CloudResourceManagerPermissionDenied)
        }
        else {
          // Every other status, e.g. 404 or 500, goes through retry.
          retry(new HttpCrmFailure("Non-200 server response from metastore: \n"  + resp + "}"))
        }
        // The status is read before release, and this release covers all three status branches;
        // the Failure branch has no response to release.
        resp.release()
      case Failure(t) => {
        // Each failed attempt is logged, so one call can log several times before its retries run
        // out.
        error(() => "Unknown exception caught while fetching gcloud permissions from metastore", t)
        retry(new HttpCrmFailure("Unknown exception caught while fetching gcloud permissions from metastore", t))
      }
    }
    // The caller sees only the outcome of the final attempt.
    p.future
  }
}
