/*
 * Publishes function trigger payloads to an HTTP publish endpoint and retries with backoff until
 * one attempt succeeds, a retry limit is reached or shutdown begins. The companion's create turns
 * config into a publisher. It builds a shared credential cache, a per-project cache of
 * impersonated credentials for Eventarc events and a formatter, or returns a no-op publisher when
 * the feature is disabled. publish renders the payload once into a JSON buffer, picks the
 * credentials and hands sending to the event loop. sendToPubsub posts the buffer and sorts the
 * outcome, and retry picks unbounded or capped backoff, whose scheduleRetry calls back into
 * sendToPubsub. One promise per publish is carried through every attempt, and it is completed by
 * whichever attempt ends the chain.
 */
package com.firebase.server.client

import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit

import com.firebase.core.stats.{EventAuditLog, GlobalStats, NamespaceStats}
import com.firebase.core.triggers.{HearthConfig, NoOpPublisher, Publisher}
import com.firebase.server.networking.BufferRenderable
import com.firebase.server.response.messages.ContentTypes
import com.firebase.server.router.{IdleTimeoutException, NettyExecutionContext}
import com.firebase.server.security.{CredentialCache, GCECredentialExchanger}
import com.firebase.server.util.ScheduledExecutorServiceExtensions
import com.firebase.util.backoffStrategy.{CappedExponentialBackoffStrategy, TransientBackoffStrategy}
import com.firebase.util.encoding.json.JSONEncoder
import com.firebase.util.logging.Logging
import com.firebase.util.misc.{FeatureFlags, StringHelpers}
import com.firebase.util.time.UnixMilliseconds
import com.firebase.util.triggers.FunctionPayload
import com.google.common.cache.{CacheBuilder, CacheLoader, LoadingCache}

import scala.concurrent.duration.{DurationInt, FiniteDuration}
import io.netty.buffer.{ByteBuf, UnpooledByteBufAllocator}
import io.netty.channel.EventLoopGroup
import io.netty.handler.codec.http._
import com.firebase.util.triggers.format.PubsubApi.PublishRequest
import com.firebase.util.triggers.format.TriggerFormatter

import java.io.IOException
import java.net.UnknownHostException
import scala.concurrent.{ExecutionContext, Future, Promise}
import javax.net.ssl.SSLException
import scala.util.{Failure, Success}

object GCFPublisher extends Logging {

  /**
   * Factory that ignores its argument and yields a publisher which does nothing.
   */
  val noOpFactory: Publisher.Factory = _ => new NoOpPublisher("Triggers are disabled")

  /**
   * Starting strategy shared by every publisher built through create. It is configured with a 100
   * ms first delay, a factor of 1.5, a 5 minute cap and a retry limit read from the
   * TriggersMaxRetries flag. Each publish starts from this value and carries the advanced strategy
   * forward itself.
   */
  private final val backoffStrategy = new CappedExponentialBackoffStrategy(100.millis,
    1.5,
    5.minutes,
    FeatureFlags.TriggersMaxRetries.value)

  /**
   * Polled before every retry, so that a shutdown fails pending publishes instead of scheduling
   * more attempts.
   */
  type ShutdownCheck = () => Boolean

  def create(config: HearthConfig,
             httpBesieger: HttpBesieger,
             eventLoopGroup: EventLoopGroup,
             isShuttingDown: ShutdownCheck): Publisher = {

    // When disabled, no credentials or caches are created at all.
    if (!config.enabled) {
      return new NoOpPublisher("Hearth is disabled")
    }

    // Shared credentials for ordinary events: impersonate config.impersonateTarget with the
    // cloud-platform scope when it is set, otherwise use the default GCE credentials.
    val creds = config.impersonateTarget
                  .map(GCECredentialExchanger.impersonate(_, Set("https://www.googleapis.com/auth/cloud-platform")))
                  .getOrElse(GCECredentialExchanger.get)
    val cache = CredentialCache.create(creds, eventLoopGroup, "GCFv1 pubsub")

    // Eventarc events publish as a per-project service account, so credentials are cached by
    // project number. An entry built on the first get is dropped after one hour without access.
    val p4saCache = CacheBuilder.newBuilder()
                      .expireAfterAccess(1, TimeUnit.HOURS)
                      .build[String, CredentialCache](
                        new CacheLoader[String, CredentialCache] {
                          override def load(projectNumber: String): CredentialCache = {
                            // The account address is derived from the project number, e.g. number
                            // 42 gives service-42@<p4saProject>.iam.gserviceaccount.com.
                            val p4sa = s"service-$projectNumber@${config.p4saProject}.iam.gserviceaccount.com"
                            val p4saCreds = GCECredentialExchanger.impersonate(p4sa, Set("https://www.googleapis.com/auth/cloud-platform"))
                            CredentialCache.createLazy(p4saCreds, eventLoopGroup, s"Eventarc pubsub P4SA for $projectNumber")
                        }
                      })

    val formatter = new TriggerFormatter(config.api, config.domain, config.location)
    new GCFPublisher(formatter, httpBesieger, eventLoopGroup, cache, p4saCache, backoffStrategy, isShuttingDown)
  }

  /**
   * Wraps the reason for a failed or abandoned attempt; cause defaults to null when there is no
   * underlying exception.
   */
  case class GCFPublisherException(msg: String, cause: Throwable = null) extends Exception(msg, cause)
}

class GCFPublisher(formatter: TriggerFormatter,
                   httpClient: HttpBesieger,
                   eventLoopGroup: EventLoopGroup,
                   credentialCache: CredentialCache,
                   p4saCredentialCache: LoadingCache[String, CredentialCache],
                   backoffStrategy: TransientBackoffStrategy,
                   isShuttingDown: GCFPublisher.ShutdownCheck) extends Publisher with Logging {
  import GCFPublisher.GCFPublisherException

  /**
   * Runs the Future callbacks below on the same event loop group that sends and schedules retries.
   */
  private final implicit val context: ExecutionContext = NettyExecutionContext.eventLoopToExecutionContext(eventLoopGroup)
  private final implicit val renderable = new BufferRenderable(UnpooledByteBufAllocator.DEFAULT, ssl = true)

  /**
   * Renders the payload, sends it with retries, and records attempted, successful or failed in the
   * audit log. The returned future completes when the retry chain ends.
   */
  override def publish(payload: FunctionPayload, nsStats: Option[NamespaceStats]): Future[Unit] = {
    val eventType = payload.sharedPayload.eventType
    GlobalStats.eventAuditLog.log(EventAuditLog.attempted(payload))
    // Formatting or JSON rendering can fail; the byte count is logged only after formatting
    // succeeds.
    val request = formatter.payload(payload).flatMap { msg =>
      nsStats.foreach(_.logFunctionPayloadBytes(eventType.statsName, msg.data.length))
      JSONEncoder.RAW.renderTo(PublishRequest(List(msg)))
    }

    request match {
      case Success(json) =>
        val startSendTime = System.currentTimeMillis
        // Marks the start of the body so that scheduleRetry can rewind it before each resend.
        json.markReaderIndex()
        // We will release when the request is in a terminal state, pairing the original refCount of 1
        json.retain()
        // Eventarc events use the per-project credentials keyed by payload.projectNumber; all
        // others use the shared cache.
        val creds = eventType.eventarc match {
          case true => p4saCredentialCache.get(payload.projectNumber)
          case false => credentialCache
        }
        val send = sendInEventLoop(creds, payload, json, startSendTime, nsStats, backoffStrategy)
        send.onComplete { res =>
          res match {
            case Failure(e) => GlobalStats.eventAuditLog.log(EventAuditLog.failed(payload))
            case Success(v) =>  GlobalStats.eventAuditLog.log(EventAuditLog.successful(payload))
          }
          // Releases every remaining reference at once. Retries add one reference each, so the
          // count at this point depends on how many attempts ran.
          json.release(json.refCnt())
        }
        send
      // A render failure fails immediately with no send or retry, and is counted as a trigger
      // failure.
      case Failure(e) =>
        error(s"${payload.debugInfo} failed to render trigger '${payload.sharedPayload.eventId}'", e)
        GlobalStats.eventAuditLog.log(EventAuditLog.failed(payload))
        nsStats.foreach(_.logTriggerExecutionFailure(eventType.statsName))
        Future.failed(e)
    }
  }

  private def sendInEventLoop(creds: CredentialCache,
                              payload: FunctionPayload,
                              json: ByteBuf,
                              startSendTime: UnixMilliseconds,
                              nsStats: Option[NamespaceStats],
                              backoffStrategy: TransientBackoffStrategy): Future[Unit] = {
    // The promise outlives individual attempts; sendToPubsub and the retry helpers complete it
    // later from the event loop.
    val p = Promise[Unit]
    eventLoopGroup.execute(() => {
      sendToPubsub(p, creds, payload, json, startSendTime, nsStats, backoffStrategy)
    })
    p.future
  }

  /**
   * Makes one send attempt and then either completes the promise or routes the failure to retry.
   * The forever flag chooses between unbounded and capped backoff.
   */
  private def sendToPubsub(promise: Promise[Unit],
                           creds: CredentialCache,
                           payload: FunctionPayload,
                           json: ByteBuf,
                           startSendTime: UnixMilliseconds,
                           nsStats: Option[NamespaceStats],
                           backoffStrategy: TransientBackoffStrategy): Unit = {

    val triggerType = payload.sharedPayload.eventType.statsName
    creds.credential match {
      // With no credential yet, a refresh is started and the attempt waits with unbounded backoff
      // until a later attempt finds one.
      case None =>
        creds.refreshCredential()
        retry(forever = true,
          GCFPublisherException("could not publish trigger without a credential"),
          nsStats,
          triggerType,
          json,
          promise,
          creds,
          payload,
          startSendTime,
          backoffStrategy)
      case Some(cred) =>
        // Eventarc requests also bill the event's project through the X-Goog-User-Project header.
        val projectOverrideHeader = payload.sharedPayload.eventType.eventarc match {
          case true => Map("X-Goog-User-Project" -> payload.projectNumber)
          case false => Map.empty[String, String]
        }

        val headers = projectOverrideHeader ++ Map[String, String](
          "Authorization" -> s"Bearer ${cred.accessToken}",
          "Content-Type" -> ContentTypes.JSON
        )
        val request = httpClient.newRequest(s"/v1/${payload.topicName}:publish", HttpMethod.POST, json, headers)
        httpClient.send(request).onComplete {
          case Success(httpResponse) =>
            val status = httpResponse.getStatus
            // Success records two latencies: from the trigger request time and from the first
            // send. For example, a trigger at 1000 ms, first send at 1200 ms and OK at 1500 ms
            // logs 500 and 300, so time spent on retries counts in the second.
            if (status == HttpResponseStatus.OK) {
              val endSendTime = System.currentTimeMillis
              nsStats.foreach {
                _.logTriggerExecutionSuccess(triggerType,
                  endSendTime - payload.triggerRequestTime,
                  endSendTime - startSendTime)
              }
              promise.success(())
            } else {
              // 404, 403 and 400 get capped retries; any other non-OK status, such as 401 or 503,
              // is retried without limit.
              val retryLimited = status == HttpResponseStatus.NOT_FOUND ||
                status == HttpResponseStatus.FORBIDDEN ||
                status == HttpResponseStatus.BAD_REQUEST

              // A 401 refreshes the credential so that the next attempt can use a new token.
              if (status == HttpResponseStatus.UNAUTHORIZED) {
                creds.refreshCredential()
              }

              retry(forever = !retryLimited,
                GCFPublisherException(s"Non-200 server response:\n$httpResponse\n" +
                  s"${StringHelpers.possiblyTruncate1k(httpResponse.content.toString(StandardCharsets.UTF_8))}"),
                nsStats,
                triggerType,
                json,
                promise,
                creds,
                payload,
                startSendTime,
                backoffStrategy)
            }
            // Released only after the body text has been copied into the exception message above.
            httpResponse.release()

          // Transient errors, retried indefinitely:
          case Failure(e: UnknownHostException) =>
            retry(forever = true,
              GCFPublisherException("could not resolve host to publish trigger", e),
              nsStats,
              triggerType,
              json,
              promise,
              creds,
              payload,
              startSendTime,
              backoffStrategy)
          case Failure(e: SSLException) =>
            retry(forever = true,
              GCFPublisherException("had an SSL error publishing trigger", e),
              nsStats,
              triggerType,
              json,
              promise,
              creds,
              payload,
              startSendTime,
              backoffStrategy)
          case Failure(e: IOException) =>
            retry(forever = true,
              GCFPublisherException("had an IOException", e),
              nsStats,
              triggerType,
              json,
              promise,
              creds,
              payload,
              startSendTime,
              backoffStrategy)
          // Timeouts from the idle handler or from java.util.concurrent are both treated as
          // transient.
          case Failure(_: IdleTimeoutException | _: java.util.concurrent.TimeoutException) =>
            retry(forever = true,
              GCFPublisherException("timed out publishing"),
              nsStats,
              triggerType,
              json,
              promise,
              creds,
              payload,
              startSendTime,
              backoffStrategy)
          case Failure(ChannelClosedException) =>
            retry(forever = true,
              GCFPublisherException("connection was closed while publishing"),
              nsStats,
              triggerType,
              json,
              promise,
              creds,
              payload,
              startSendTime,
              backoffStrategy)

          // Any other error fails without retry:
          case Failure(e) =>
            // An unclassified failure ends the chain at once, without logging a trigger-failure
            // stat.
            error(s"${payload.debugInfo} Unhandled error (no retry): failed to publish trigger with unknown exception", e)
            promise.failure(e)
        }
    }
  }

  /**
   * Counts a retry, then after the delay takes a new reference on the buffer and rewinds it to the
   * index marked in publish. This way the resend carries the whole body with the advanced
   * strategy.
   */
  private def scheduleRetry(delay: FiniteDuration,
                            nextStrategy: TransientBackoffStrategy,
                            nsStats: Option[NamespaceStats],
                            triggerType: String,
                            json: ByteBuf,
                            promise: Promise[Unit],
                            creds: CredentialCache,
                            payload: FunctionPayload,
                            startSendTime: UnixMilliseconds): Unit = {
    nsStats.foreach(_.logTriggerExecutionRetry(triggerType))
    eventLoopGroup.schedule(delay) {
      json.retain()
      json.resetReaderIndex()
      sendToPubsub(promise, creds, payload, json, startSendTime, nsStats, nextStrategy)
    }
  }

  private def cappedRetry(cause: GCFPublisherException,
                          backoffStrategy: TransientBackoffStrategy,
                          payload: FunctionPayload,
                          nsStats: Option[NamespaceStats],
                          triggerType: String,
                          promise: Promise[Unit],
                          json: ByteBuf,
                          creds: CredentialCache,
                          startSendTime: UnixMilliseconds): Unit = {
    // None means the retry limit is used up, and the last cause becomes the final failure;
    // otherwise the returned strategy drives the next attempt.
    backoffStrategy.nextDelay match {
      case None =>
        nsStats.foreach(_.logTriggerExecutionFailure(triggerType))
        warn(s"${payload.debugInfo} Retry-limited error publishing triggers: retries exhausted", cause)
        promise.failure(cause)
      case Some((delay, nextStrategy)) =>
        warn(s"${payload.debugInfo} Retry-limited error publishing triggers: will retry in ${delay.toSeconds}s", cause)
        scheduleRetry(delay, nextStrategy, nsStats, triggerType, json, promise, creds, payload, startSendTime)
    }
  }

  private def unboundedRetry(cause: GCFPublisherException,
                             backoffStrategy: TransientBackoffStrategy,
                             payload: FunctionPayload,
                             nsStats: Option[NamespaceStats],
                             triggerType: String,
                             json: ByteBuf,
                             promise: Promise[Unit],
                             creds: CredentialCache,
                             startSendTime: UnixMilliseconds): Unit = {
    // nextTransientDelay always gives a delay, so this path has no limit, though it advances the
    // same strategy chain as the capped path.
    val (delay, nextStrategy) = backoffStrategy.nextTransientDelay
    warn(s"${payload.debugInfo} Server error publishing triggers: will retry in ${delay.toSeconds}s forever", cause)
    scheduleRetry(delay, nextStrategy, nsStats, triggerType, json, promise, creds, payload, startSendTime)
  }

  private def retry(forever: Boolean,
                    cause: GCFPublisherException,
                    nsStats: Option[NamespaceStats],
                    triggerType: String,
                    json: ByteBuf,
                    promise: Promise[Unit],
                    creds: CredentialCache,
                    payload: FunctionPayload,
                    startSendTime: UnixMilliseconds,
                    backoffStrategy: TransientBackoffStrategy): Unit = {
    // Shutdown is checked first, so even unbounded retries stop. The promise then fails with the
    // latest cause, without a trigger-failure stat.
    if (isShuttingDown()) {
      promise.failure(GCFPublisherException(s"${payload.debugInfo} publish retry failed due to publisher shutdown", cause))
    } else if (forever) {
      unboundedRetry(cause, backoffStrategy, payload, nsStats, triggerType, json, promise, creds, startSendTime)
    } else {
      cappedRetry(cause, backoffStrategy, payload, nsStats, triggerType, promise, json, creds, startSendTime)
    }
  }
}
