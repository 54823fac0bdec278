/*
 * Exchanges a signed JWT assertion for a Google OAuth2 access token by POSTing a URL-encoded form
 * to a token endpoint. The companion's apply builds the endpoint from host and scheme, and refresh
 * blocks on send. send builds the JWT with createRequestJwt, encodes it with formUrlEncode, sends
 * one request and completes a shared Promise. Host-resolution, SSL, idle-timeout and non-200
 * failures reschedule send on the executor with the backoff strategy's next step. A successful
 * body is parsed into a credential whose expiry is computed from the clock.
 */
package com.firebase.server.security

import java.net.{URI, URLEncoder, UnknownHostException}
import java.nio.charset.StandardCharsets.UTF_8
import java.security.Signature
import java.util.Base64
import java.util.Base64.Encoder
import java.util.concurrent.{ScheduledExecutorService, TimeUnit}
import javax.net.ssl.SSLException

import scala.concurrent.{Await, Future, Promise}
import scala.concurrent.duration.Duration
import scala.util.{Failure, Success, Try}
import com.fasterxml.jackson.annotation.JsonProperty
import com.firebase.core.namespace.gcp.{GCPServiceAccount, GoogleServiceAccountCredential, OAuthScopes, ServiceAccountCredential}
import OAuthScopes.OAuthScope
import com.google.common.annotations.VisibleForTesting
import com.firebase.core.stats.GlobalStats
import com.firebase.core.util.QualifiedHostname
import com.firebase.server.client.{HttpClient, Resolver}
import com.firebase.server.networking.BufferParsable
import com.firebase.server.router.IdleTimeoutException
import com.firebase.server.response.messages.ContentTypes
import com.firebase.server.util.ScheduledExecutorServiceExtensions
import com.firebase.util.encoding.json.JSONEncoder
import com.firebase.util.time.ClockExtensions
import com.firebase.util.backoffStrategy.{BackoffStrategy, FibonacciBackoffStrategy}
import com.firebase.util.logging.Logging
import io.netty.buffer.{ByteBuf, Unpooled}
import io.netty.handler.codec.http.{HttpHeaders, HttpMethod, HttpResponseStatus}

import java.time.Clock

/**
  * A class which handles the HTTP based credential exchange to obtain a Google OAuth2 credential
  * for use in communicating with Google APIs.
  *
  * @param httpClient the HTTP client with which to send the request
  * @param endpoint The endpoint to which the requests should be sent
  * @param executorService The executor service to be used when scheduling retries
  * @param backoffStrategy The strategy that defines the intervals and frequency at which to retry on failure
  * @param gcpServiceAccount The account to be used when requesting tokens
  * @param scopes The scopes for which we wish to be authorized
  * @param clock the clock to be used when requesting the current system time
  */
object HTTPCredentialExchanger {

  /**
   * Default token host, with no port.
   */
  final val HOST = new QualifiedHostname("www.googleapis.com", None)

  def apply(httpClient: HttpClient,
            executorService: ScheduledExecutorService,
            gcpServiceAccount: GCPServiceAccount,
            scopes: Set[OAuthScope],
            host: QualifiedHostname = HOST,
            ssl: Boolean = true,
            backoffStrategy: BackoffStrategy = FibonacciBackoffStrategy)
           (implicit clock: Clock = Clock.systemUTC): HTTPCredentialExchanger = {

    val scheme = if (ssl) "https" else "http"
    val endpoint = URI.create(s"$scheme://${host.domainName}/oauth2/v4/token")
    new HTTPCredentialExchanger(httpClient,
                                endpoint,
                                executorService,
                                backoffStrategy,
                                gcpServiceAccount,
                                scopes)
  }

  /**
   * Sent as the form's grant_type, with the signed JWT as assertion.
   */
  final private[security] val GRANT_TYPE = "urn:ietf:params:oauth:grant-type:jwt-bearer"
  final private[security] val JWT_HEADER = Map("alg" -> "RS256", "typ" -> "JWT")
  /**
   * Gap between the JWT's iat and exp claims.
   */
  final private[security] val JWT_EXPIRATION = Duration(5, TimeUnit.MINUTES)
  /**
   * Fed to the signer between header and payload, so the signed bytes match the "header.payload"
   * prefix of the final token.
   */
  final private[security] val SEPARATOR = '.'.toByte
  final private[security] val JWT_SIGNATURE_TYPE = "SHA256withRSA"

  /**
   * Returns a Failure rather than throwing when the body is not valid JSON for
   * CredentialRefreshResponse.
   */
  private def parse(data: ByteBuf): Try[CredentialRefreshResponse] = {
    JSONEncoder.RAW.parse[ByteBuf, CredentialRefreshResponse](data)(manifest[CredentialRefreshResponse], BufferParsable)
  }
}

/**
 * JSON fields map through JsonProperty; expires_in is a count of seconds, converted to an absolute
 * expiry in send.
 */
private case class CredentialRefreshResponse(@JsonProperty("access_token")  accessToken: String,
                                             @JsonProperty("token_type")    tokenType: String,
                                             @JsonProperty("expires_in")    secondsToExpiration: Long)

/**
 * Cause defaults to null when only a message is given.
 */
private case class CredentialRefreshFailure(msg: String, cause: Throwable = null)
  extends Exception(msg, cause)

class HTTPCredentialExchanger private (httpClient: HttpClient,
                                       endpoint: URI,
                                       executorService: ScheduledExecutorService,
                                       backoffStrategy: BackoffStrategy,
                                       gcpServiceAccount: GCPServiceAccount,
                                       scopes: Set[OAuthScope])
                                      (implicit clock: Clock)
  extends CredentialExchanger
    with Logging {

  /**
   * Read once at construction and reused for every signature.
   */
  private val privateKey = gcpServiceAccount.privateKey

  /**
   * Blocks until the exchange, retries included, completes or fails.
   */
  override def refresh(): Try[ServiceAccountCredential] = {
    // Duration.Inf puts no time limit on the wait, so it lasts through every scheduled retry; Try
    // turns the failure Await rethrows into a Failure.
    Try(Await.result(send(backoffStrategy), Duration.Inf))
  }

  /**
   * One call is one attempt; retries call send again with the strategy returned by nextDelay, so
   * each attempt carries its own position in the backoff sequence.
   */
  private def send(backoffStrategy: BackoffStrategy): Future[ServiceAccountCredential] = {
    val p = Promise[ServiceAccountCredential]

    // If the strategy yields a delay, a fresh send is scheduled and p adopts its outcome; once the
    // strategy returns None, p fails with the last error.
    def retry(e: CredentialRefreshFailure): Unit = {
      backoffStrategy.nextDelay match {
        case Some((delay, nextStrategy)) =>
          GlobalStats.logCredentialRefreshRetry()
          p completeWith executorService.delayedFuture(delay)(send(nextStrategy))
        case None =>
          GlobalStats.logCredentialRefreshFailure()
          p failure e
      }
    }

    val headers = Map("Content-Type" -> ContentTypes.URL_ENCODED_FORM)
    // If the JWT cannot be built, body is a Failure and no request is sent.
    val body = for {
      jwt <- createRequestJwt()
      form = Map("grant_type" -> HTTPCredentialExchanger.GRANT_TYPE, "assertion" -> jwt)
    } yield Unpooled.copiedBuffer(formUrlEncode(form), UTF_8)

    body match {
      case Success(bytes) =>
        val request = httpClient.newRequest(endpoint, HttpMethod.POST, bytes, headers)

        // Marks the request so the connection is not kept open after the response.
        HttpHeaders.setKeepAlive(request, false)

        GlobalStats.logCredentialRefreshRequest()
        implicit val context = httpClient.context
        httpClient.send(endpoint, request).onComplete {
          case Success(httpResp) =>
            httpResp.getStatus match {
              case HttpResponseStatus.OK =>
                // On success the expiry is now plus expires_in; for example, expires_in of 3600
                // gives an expiry one hour after the response arrived.
                val attemptedCredential = HTTPCredentialExchanger.parse(httpResp.content()) match {
                  case Success(resp) =>
                    val expiration = clock.now + Duration(resp.secondsToExpiration, TimeUnit.SECONDS)
                    p success GoogleServiceAccountCredential(expiration, resp.accessToken)
                  // A 200 with an unparsable body fails at once and is not retried.
                  case Failure(e) =>
                    GlobalStats.logCredentialRefreshFailure()
                    p failure e
                }
              // Every non-200 status is retried, whether client or server error.
              case _ =>
                retry(CredentialRefreshFailure(s"Non-200 server response\n$httpResp"))
            }
            // Runs after the status match on both branches, and only after the content has been
            // parsed.
            httpResp.release()
          // Only these three exception types lead to a retry.
          case Failure(e) if e.isInstanceOf[UnknownHostException] =>
            retry(CredentialRefreshFailure(s"Failed to resolve host ${Resolver.describe(endpoint)}"))
          case Failure(e) if e.isInstanceOf[SSLException] =>
            retry(CredentialRefreshFailure(s"SSL handshake failed", e))
          case Failure(e) if e.isInstanceOf[IdleTimeoutException] =>
            retry(CredentialRefreshFailure(s"Timeout while fetching $endpoint"))
          // Any other transport error fails immediately, wrapped with its cause.
          case Failure(e) =>
            GlobalStats.logCredentialRefreshFailure()
            p failure CredentialRefreshFailure("Unknown exception caught while refreshing google credential", e)
        }
      // JWT creation errors pass through unwrapped, without retry or failure stats.
      case Failure(e) =>
        p failure e
    }

    // Completed exactly once, either directly or through completeWith on a later attempt.
    p.future
  }

  @VisibleForTesting
  private[security] def formUrlEncode(params: Map[String, String]) = {
    val encodedParams = params.iterator map { case (key, value) =>
      val encodedKey = URLEncoder.encode(key, UTF_8.name)
      val encodedValue = URLEncoder.encode(value, UTF_8.name)
      s"$encodedKey=$encodedValue"
    }

    encodedParams.mkString("&")
  }

  @VisibleForTesting
  private[security] def createRequestJwt(): Try[String] = {
    // The structure of a JWT sent in a request is {base64(header)}.{base64(payload)}.{base64(signature)}
    val base64Encoder = Base64.getUrlEncoder.withoutPadding

    // Renders the fixed header map to JSON bytes, then base64url without padding.
    def createHeader(base64Encoder: Encoder) = {
      JSONEncoder.RAW.renderTo(HTTPCredentialExchanger.JWT_HEADER)(JSONEncoder.ByteArrayRenderer) map base64Encoder.encode
    }

    def createPayload(base64Encoder: Encoder): Try[Array[Byte]] = {
      // iat is set 30 seconds in the past and exp is iat plus JWT_EXPIRATION. For example, an
      // instant of 1000 gives iat 970 and exp 1270.
      val issuedTime = clock.instant minusSeconds 30
      // Scopes are joined with single spaces, in set iteration order.
      val claims = Map(
        "iss" -> gcpServiceAccount.clientEmail,
        "scope" -> scopes.mkString(" "),
        "aud" -> endpoint.toString,
        "exp" -> (issuedTime plusSeconds HTTPCredentialExchanger.JWT_EXPIRATION.toSeconds).getEpochSecond,
        "iat" -> issuedTime.getEpochSecond
      )

      JSONEncoder.RAW.renderTo(claims)(JSONEncoder.ByteArrayRenderer) map base64Encoder.encode
    }

    // Signs the base64 header, the separator and the base64 payload, which are exactly the bytes
    // before the last dot of the token.
    def signHeaderAndPayload(headers: Array[Byte],
                             payload: Array[Byte],
                             base64Encoder: Encoder) = {
      // Try captures failures from an unknown algorithm, an unusable key or signing.
      val signature = Try {
        val signer = Signature.getInstance(HTTPCredentialExchanger.JWT_SIGNATURE_TYPE)
        signer.initSign(privateKey)
        signer.update(headers)
        signer.update(HTTPCredentialExchanger.SEPARATOR)
        signer.update(payload)
        signer.sign()
      }

      signature map base64Encoder.encode
    }

    // The first Failure stops the chain and becomes the result.
    for {
      headerBase64 <- createHeader(base64Encoder)
      payloadBase64 <- createPayload(base64Encoder)
      signatureBase64 <- signHeaderAndPayload(headerBase64, payloadBase64, base64Encoder)
    } yield {
      // Base64url output is ASCII, so decoding it as UTF-8 preserves it exactly.
      val header = new String(headerBase64, UTF_8)
      val payload = new String(payloadBase64, UTF_8)
      val signature = new String(signatureBase64, UTF_8)
      s"$header.$payload.$signature"
    }
  }
}
