package com.firebase.server.router

import java.util.concurrent.TimeoutException

import com.firebase.server.client.{ ChannelClosedException, HttpBesieger }
import com.firebase.core.security._
import com.firebase.server.util._
import com.firebase.util.backoffStrategy.{ BackoffStrategy, FibonacciBackoffStrategy }
import com.firebase.util.logging.Logging
import io.netty.buffer.Unpooled
import io.netty.channel.EventLoopGroup
import io.netty.handler.codec.http.{ HttpMethod, HttpHeaders, HttpResponseStatus }
import java.io.IOException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

import com.fasterxml.jackson.annotation.JsonProperty
import com.firebase.core.metadata.Project
import com.firebase.core.stats.GlobalStats
import com.firebase.util.encoding.json.JSONEncoder
import com.firebase.util.result.{ Error, Result, TryConversion, Value }

import scala.concurrent.{ ExecutionContext, Future, Promise }
import scala.concurrent.duration._
import scala.util.{ Failure, Success }

case class HttpCrmFailure(msg: String, cause: Throwable = null) extends Exception(msg, cause)

class HttpCrmClient(httpClient: HttpBesieger,
                    eventLoop: EventLoopGroup,
                    retryStrategy: BackoffStrategy = FibonacciBackoffStrategy)
  extends CloudResourceManagerClient with Logging {

  private final val GCLOUD_TOKEN_EXPIRATION = 1.hour.toSeconds
  /**
   * Futures and response callbacks run on the Netty event loop.
   */
  final implicit private val context: ExecutionContext = NettyExecutionContext.eventLoopToExecutionContext(eventLoop)

  /**
   * Returns a failure if the provided namespace in the provided
   * project is not owned by the requester, or successfully
   * completes otherwise.
   *
   * @param namespace Firebase namespace being requested
   * @param project Google cloud project associated with the namespace
   * @param accessToken OAuth2 token used for retrieving permissions
   * @param authVar An 'auth' object representing the user behind this call,
   *                used for Firebase Rules.
   * @return An error if the permission check has failed, or GCloudToken if successful
   */
  override def checkPermissions(namespace: String, project: Option[Project], accessToken: String,
                                authVar: Option[Map[String, Any]]): Future[GCloudToken] = {
    project match {
      // With no project there is nothing to check, so the request is denied without any call.
      case None => Future.failed(CloudResourceManagerPermissionDenied)
      case Some(project) =>
        val endpoint = s"/v2/projects/${project.number}/$namespace"

        debug(s"Checking permission at: $endpoint")
        GlobalStats.logIamProxyRequest()
        GlobalStats.timeIamProxyRequest {
          requestPermissions(endpoint, accessToken, authVar, retryStrategy)
        }
    }
  }

  /* Sets up an http request to the IAM proxy.  */
  private def requestPermissions(endpoint: String, accessToken: String, authVar: Option[Map[String, Any]],
                                 backoffStrategy: BackoffStrategy): Future[GCloudToken] = {
    val p = Promise[GCloudToken]()
    // A fresh buffer is built on every attempt, including retries.
    val body = Unpooled.copiedBuffer(ServicesPermission.SERVICES_TO_TEST.getBytes(java.nio.charset.StandardCharsets.UTF_8))
    val req = httpClient.newRequest(endpoint, HttpMethod.POST, body)
    HttpHeaders.setHeader(req, "Content-Type", "application/json")
    HttpHeaders.setHeader(req, "Authorization", s"Bearer ${accessToken}")

    /* retry any retry-able failures that may happen */
    def retry(httpCrmFailure: HttpCrmFailure) {
      warn(s"Retrying IAM check due to: ${httpCrmFailure.msg}")
      backoffStrategy.nextDelay match {
        case Some((delay, nextStrategy)) =>
          // Each retry sends a brand-new request built with the next strategy, and this attempt's
          // promise takes on its result, so the caller's future settles only when the whole retry
          // chain ends.
          p.completeWith(eventLoop.delayedFuture(delay) {
            GlobalStats.logIamProxyRetry()
            requestPermissions(endpoint, accessToken, authVar, nextStrategy)
          })
        // Once the strategy is exhausted, the last failure is what the caller sees.
        case None =>
          GlobalStats.logIamProxyFailure()
          error("Failed to retry IAM request", httpCrmFailure)
          p.failure(httpCrmFailure)
      }
    }

    httpClient.send(req).onComplete {
      case Success(resp) =>
        val payload = resp.content().toString(io.netty.util.CharsetUtil.UTF_8)
        debug(s"Received auth response: ${payload}")

        resp.getStatus match {
          case HttpResponseStatus.OK =>
            val curTime = System.currentTimeMillis().milliseconds.toSeconds

            ServicesPermission.parse(payload) match {
              // Expiry is one hour from now in epoch seconds, e.g. 1,700,000,000 becomes
              // 1,700,003,600.
              case Value(role) => p.success(GCloudToken(accessToken, role, curTime + GCLOUD_TOKEN_EXPIRATION, authVar))
              // Only unparseable JSON counts as a proxy failure. A missing or unknown role is a
              // plain denial from parse.
              case Error(err: HttpCrmFailure) =>
                GlobalStats.logIamProxyFailure()
                p.failure(err)
              case Error(err) => p.failure(err)
            }
          // A 401 fails at once with no retry. Every other non-200 status goes through the
          // backoff.
          case HttpResponseStatus.UNAUTHORIZED =>
            p.failure(CloudResourceManagerPermissionDenied)
          case _ =>
            retry(HttpCrmFailure(s"Non-200 server response\n${resp}}"))
        }
        // The payload has already been copied into a String, so the buffer can be released once
        // the status has been handled.
        resp.release()

      /**
       * Below we list failures that should be retried, and
       * failures that should immediately fail without retrying.
       *
       * Logging doesn't need to happen here for retried failures
       * since the retry function logs for us.
       */
      case Failure(ex: UnknownHostException) =>
        retry(HttpCrmFailure(s"Failed to resolve host ${httpClient.host.fqdn}"))
      case Failure(ex: SSLException) =>
        retry(HttpCrmFailure("SSL handshake failed", ex))
      case Failure(_: IdleTimeoutException | _: TimeoutException) =>
        retry(HttpCrmFailure(s"Timeout while fetching ${endpoint}"))
      // UnknownHostException and SSLException are IOExceptions, so their cases must stay above
      // this one to keep their own messages.
      case Failure(ex: IOException) =>
        retry(HttpCrmFailure(s"IOException on the request!", ex))
      case Failure(ChannelClosedException) =>
        retry(HttpCrmFailure(s"Channel closed on the request!"))
      /* anything here is unexpected and should be investigated */
      case Failure(t) =>
        GlobalStats.logIamProxyFailure()
        error("Unknown exception caught while fetching gcloud permissions", t)
        p.failure(HttpCrmFailure("Unknown exception caught while fetching gcloud permissions", t))
    }
    p.future
  }

}

private object ServicesPermission {

  case class Services(@JsonProperty("services") services: Set[String])

  case class DatabaseRole(@JsonProperty("database") database: Option[String])

  final val READER = "reader"
  final val WRITER = "writer"
  final val OWNER = "owner"

  final val DATABASE = "database"

  /**
   * Computed once when the object is initialized. The .get throws at that point if rendering
   * fails.
   */
  final val SERVICES_TO_TEST = JSONEncoder.RAW.render(Services(Set(DATABASE))).get

  def parse(data: String): Result[Exception, GCloudRole] = {
    for {
      parsedJson <- JSONEncoder.RAW.parse[DatabaseRole](data)
                            .mapError[Exception]{t => HttpCrmFailure("Failed to parse permission JSON.", t)}
      role <- parseGCloudRole(parsedJson)
    } yield role
  }

  private def parseGCloudRole(role: DatabaseRole): Result[Exception , GCloudRole] = role.database match {
    case Some(READER) => Value(GCloudViewer)
    case Some(WRITER) => Value(GCloudEditor)
    case Some(OWNER)  => Value(GCloudOwner)
    // A missing database field or any role other than these three is denied.
    case _ => Error(CloudResourceManagerPermissionDenied)
  }
}
