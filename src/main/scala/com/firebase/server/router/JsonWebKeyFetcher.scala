/*
 * Keeps a set of JSON Web Keys current by fetching them over HTTP and scheduling the next fetch.
 * JsonWebKeyFetcher sends one request and turns the reply into a JsonKeysResponse, with keys
 * parsed by JwkSetParser and an expiry read from the Expires header. TokenServicePublicKeysManager
 * races each fetch against a ten-second timeout, stores the keys in a volatile field read through
 * publicKeys, and schedules the next refresh on its executor. A state object records whether a
 * fetch is running or the manager is waiting, and two gauges report how long that state has
 * lasted. Nothing is fetched until start is called.
 */
package com.firebase.server.router

import java.net.{URI, UnknownHostException}
import java.time.Clock
import java.util.Date
import java.util.concurrent.{ScheduledExecutorService, TimeUnit, TimeoutException}
import javax.net.ssl.SSLException

import com.fasterxml.jackson.annotation.JsonProperty
import com.firebase.core.security.{JsonWebKey, JwkSet, TokenServiceClient}
import com.firebase.core.stats.GlobalStats
import com.firebase.server.client.{HttpClient, Resolver}
import com.firebase.util.collections.GenTraversableExtensions
import com.firebase.util.encoding.json.JSONEncoder
import com.firebase.util.logging.Logging
import com.firebase.util.result
import com.firebase.util.result._
import com.firebase.util.time.UnixMilliseconds
import com.google.common.annotations.VisibleForTesting
import io.netty.handler.codec.http.{HttpHeaders, HttpResponseStatus}
import io.netty.util.CharsetUtil

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future, Promise}
import scala.util.{Failure, Success, Try}

object TokenServicePublicKeysManager {
  /**
   * ensuring raises an assertion error when the object is initialised if this URI's scheme is not
   * https.
   */
  final val STS_URL = URI.create(
    "https://www.googleapis.com/service_accounts/v1/jwk/securetoken@system.gserviceaccount.com")
    .ensuring(_.getScheme == "https")

  final val APPCHECK_URL = URI.create(
    "https://firebaseappcheck.googleapis.com/v1beta/jwks")
    .ensuring(_.getScheme == "https")

  object FutureTimeoutException extends TimeoutException("HTTP request never completed; future timed out!")

  private sealed abstract class TokenServiceKeysManagerState {
    /**
     * Taken when the state object is created, so each new state assigned to the manager restarts
     * the clock its gauge reads.
     */
    val startTime: UnixMilliseconds = System.currentTimeMillis()
  }
  private case class TokenServiceKeysManagerFetching() extends TokenServiceKeysManagerState
  private case class TokenServiceKeysManagerWaiting() extends TokenServiceKeysManagerState

  /**
   * Runs callbacks on the scheduled executor and logs any failure it reports.
   */
  private class LoggingExecutionContext(executor: ScheduledExecutorService) extends ExecutionContext with Logging {
    override def execute(runnable: Runnable): Unit = executor.execute(runnable)
    override def reportFailure(cause: Throwable): Unit = error(s"Failure in Sts Keys fetcher!", cause )
  }
}

/**
  * Implementation of [[TokenServiceClient]] that manages the lifecycle of fetching the token service
  * public keys and exposes them.
  */
class TokenServicePublicKeysManager(fetcher: JsonWebKeyFetcher,
                                    executor: ScheduledExecutorService)(implicit clock: Clock = Clock.systemUTC)
  extends TokenServiceClient with Logging {

  import TokenServicePublicKeysManager._

  /**
   * Implicit, so the onComplete and map calls in refreshKeys run on the executor through this
   * context.
   */
  implicit val executorContext: ExecutionContext = new LoggingExecutionContext(executor)

  protected val MAX_WAIT_BETWEEN_REFRESH = 1.hour
  protected val WAIT_AFTER_FAILURE = 1.minute

  /**
   * Volatile so threads that read publicKeys see the latest set; it stays empty until the first
   * successful fetch.
   */
  @volatile private var _publicKeys: JwkSet = JwkSet.empty
  override def publicKeys = _publicKeys
  @volatile private var state: TokenServiceKeysManagerState = TokenServiceKeysManagerWaiting()

  // Reports milliseconds since the current fetch began, or 0 while waiting; the wait gauge below
  // is its mirror image.
  GlobalStats.registerStsFetchGauge(fetcher.serviceName, {
    state match {
      case _: TokenServiceKeysManagerWaiting => 0
      case fetching: TokenServiceKeysManagerFetching => System.currentTimeMillis - fetching.startTime
    }
  }: UnixMilliseconds)
  GlobalStats.registerStsWaitGauge(fetcher.serviceName, {
    state match {
      case _: TokenServiceKeysManagerFetching => 0
      case waiting: TokenServiceKeysManagerWaiting => System.currentTimeMillis - waiting.startTime
    }
  }: UnixMilliseconds)

  /**
   * If waitForInitAtMost is positive, blocks on the first fetch and rethrows its failure, or a
   * TimeoutException if it takes longer; a failed fetch has still scheduled its retry.
   */
  def start(waitForInitAtMost: Duration) = {
    val futureResponse = refreshKeys()
    if (waitForInitAtMost > 0.seconds) {
      Await.result(futureResponse, waitForInitAtMost)
    }
  }

  private def refreshKeys() = {
    try {
      state = TokenServiceKeysManagerFetching()
      // Whichever future finishes first decides the result, so a fetch slower than ten seconds
      // counts as a FutureTimeoutException failure and its late answer is ignored.
      val futureResponse = Future.firstCompletedOf(fetcher.fetchKeys() :: timeoutFuture() :: Nil)
      futureResponse onComplete {
        case Success(resp) =>
          _publicKeys = resp.jwkSet
          // Example: expiration 30 minutes ahead gives 1,800,000 ms, below the 3,600,000 ms cap,
          // so the next fetch is in 30 minutes; an Expires in the past gives 0 and refetches at
          // once.
          val expireAfterMillis = math.max(resp.expiration - clock.millis, 0)
          info(s"Successfully fetched public keys for ${fetcher.serviceName} (expire in ${expireAfterMillis.milliseconds})")
          scheduleFetch(math.min(expireAfterMillis, MAX_WAIT_BETWEEN_REFRESH.toMillis))
        case Failure(e) =>
          error(s"Failed to fetch public keys for ${fetcher.serviceName}", e)
          scheduleFetch(WAIT_AFTER_FAILURE.toMillis)
      }
      // Callers only see completion or the failure, not the keys.
      futureResponse.map(_ => ())
    } catch {
      // Covers anything thrown before onComplete is registered, so the refresh loop still
      // schedules a retry.
      case e: Throwable =>
        error(s"Exception while fetching public keys for ${fetcher.serviceName}", e)
        scheduleFetch(WAIT_AFTER_FAILURE.toMillis)
        Future.failed(e)
    }
  }

  @VisibleForTesting
  protected def timeoutFuture() = {
    // Fails unconditionally after ten seconds; if the fetch has already won the race, this failure
    // has no effect. Protected so tests can replace it.
    val timeoutPromise = Promise[JsonKeysResponse]()
    val doTimeoutTask = new Runnable {
      override def run(): Unit = { timeoutPromise failure FutureTimeoutException }
    }
    val timeout = 10.seconds
    executor.schedule(doTimeoutTask, timeout.length, timeout.unit)
    timeoutPromise.future
  }

  /**
   * Sets the waiting state, and the task calls refreshKeys, which sets the fetching state again,
   * giving the endless refresh loop.
   */
  private def scheduleFetch(afterMillis: Long): Unit = {
    info(s"Scheduling fetch for ${fetcher.serviceName} in $afterMillis ms")
    state = TokenServiceKeysManagerWaiting()
    executor.schedule(new Runnable {
      override def run(): Unit = { refreshKeys() }
    }, afterMillis, TimeUnit.MILLISECONDS)
  }
}

/**
 * expiration is an absolute time in epoch milliseconds, taken from the Expires header.
 */
case class JsonKeysResponse(jwkSet: JwkSet, expiration: Long)
case class JsonKeysFailure(msg:String, cause: Throwable = null) extends Exception(msg, cause)

class JsonWebKeyFetcher(val serviceName: String, httpClient: HttpClient, uri: URI)
                       (implicit clock: Clock = Clock.systemUTC) extends Logging {

  /**
   * Try turns exceptions thrown while building or sending the request into a failed future, and
   * flatten unwraps the nested future.
   */
  def fetchKeys(): Future[JsonKeysResponse] = {
    Future.fromTry(Try {
      info(s"Fetching keys for $serviceName")
      val p = Promise[JsonKeysResponse]()
      val req = httpClient.newRequest(uri)
      // Keep-alive is switched off, so the connection is not reused between fetches.
      HttpHeaders.setKeepAlive(req, false)
      val context = httpClient.context
      httpClient.send(uri, req).onComplete {
        case Success(resp) =>
          val payload = resp.content.toString(CharsetUtil.UTF_8)
          val now = clock.millis
          // Netty returns this default when the Expires header is absent or not a valid date, so
          // such responses expire an hour from now.
          val hourFromNow = new Date(now + 1.hour.toMillis)
          val expires = HttpHeaders.getDateHeader(resp, "Expires", hourFromNow)
          resp.getStatus match {
            case HttpResponseStatus.OK =>
              JwkSetParser.parse(payload) match {
                case result.Value(keys) => p success JsonKeysResponse(keys, expires.getTime)
                case result.Error(err) => p failure err
              }
            case _ =>
              p failure JsonKeysFailure(s"Non-200 server response\n$resp}")
          }
        // Transport errors are wrapped in JsonKeysFailure with a message by kind.
        case Failure(t) => t match {
          case e: UnknownHostException =>
            p failure JsonKeysFailure(s"Failed to resolve host ${Resolver.describe(uri)}")
          case e: SSLException =>
            p failure JsonKeysFailure(s"SSL handshake failed", e)
          case e: IdleTimeoutException =>
            p failure JsonKeysFailure(s"Timeout while fetching $uri")
          case _ =>
            p failure JsonKeysFailure(s"Unknown exception caught while fetching STS public keys", t)
        }
      }(context)
      p.future
    }).flatten
  }
}

private object JwkSetParser {
  /**
   * A JSON decoding error becomes a JsonKeysFailure; otherwise the decoded keys are converted into
   * a JwkSet.
   */
  def parse(data: String) = for {
    parsedJson <- TryConversion(JSONEncoder.RAW.parse[EncodedKeys](data))
      .mapError(JsonKeysFailure("Failed to parse jwk set", _))
    keySet <- parseJsonKeys(parsedJson.keys)
  } yield keySet

  private def parseJsonKeys(decoded: Set[JsonWebKey.Encoded]): Result[JsonKeysFailure, JwkSet] = {
    // Adds each decoded key to the set; a key that JsonWebKey.parse rejects yields a
    // JsonKeysFailure naming its keyId.
    decoded.foldWhile(JwkSet.empty) { (keys, key) =>
      OptionConversion(JsonWebKey.parse(key) map { keys + _ })
        .orError(JsonKeysFailure(s"Invalid key in the response: ${key.keyId}"))
    }
  }

  /**
   * Binds the top-level "keys" array of the JWK document.
   */
  case class EncodedKeys(@JsonProperty("keys") keys: Set[JsonWebKey.Encoded])
}
