/*
 * Sends Chemist payloads over HTTP and retries failed calls with backoff. `report` splits a
 * payload into batches and passes each one to `send`. `send` runs on the event loop: `serialize`
 * first drops AppCheck operations whose consumer is on the shared blacklist, then renders the rest
 * to JSON and checks its size. The request is posted with a bearer token read from
 * `credentialCache`. Retryable failures call `send` again after a delay, using the next backoff
 * strategy, and the outer promise is completed from that nested attempt. A 403 naming a disabled
 * consumer adds that consumer to the blacklist for an hour.
 */
package com.firebase.server.stats

import java.io.IOException
import java.net.UnknownHostException
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLException

import com.firebase.core.stats.GlobalStats
import com.firebase.server.client.{ChannelClosedException, HttpBesieger}
import com.firebase.server.networking._
import com.firebase.server.response.messages.ContentTypes
import com.firebase.server.router.{IdleTimeoutException, NettyExecutionContext}
import com.firebase.server.security.CredentialCache
import com.firebase.server.stats.ChemistService._
import com.firebase.server.util.ScheduledExecutorServiceExtensions
import com.firebase.util.backoffStrategy.BackoffStrategy
import com.firebase.util.collections.ConcurrentBlacklist
import com.firebase.util.encoding.json.JSONEncoder.RAW
import com.firebase.util.logging.Logging
import com.firebase.util.misc.StringHelpers
import io.netty.buffer.{ByteBuf, UnpooledByteBufAllocator}
import io.netty.channel.EventLoopGroup
import io.netty.handler.codec.http.{HttpHeaders, HttpMethod, HttpResponseStatus}
import io.netty.util.concurrent.SingleThreadEventExecutor

import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.concurrent.duration._
import scala.util.matching.Regex
import scala.util.{Failure, Success, Try}

final class NettyChemistService(httpClient: HttpBesieger,
                                eventLoopGroup: EventLoopGroup,
                                backoffStrategy: BackoffStrategy,
                                credentialCache: CredentialCache,
                                maxBatchSize: Int)
  extends ChemistService with Logging {

  /**
   * Consumer IDs are kept here for one hour. Every later `serialize` call for AppCheck drops their
   * operations, including the serialize call on the retry that follows blacklisting.
   */
  private val consumerBlacklist = new ConcurrentBlacklist[String](ttl = 1.hour)

  /**
   * Future callbacks in this class, such as `onComplete` and `flatMap`, run on the given event
   * loop group.
   */
  private implicit val context: ExecutionContext = NettyExecutionContext.eventLoopToExecutionContext(eventLoopGroup)

  private implicit val renderable: BufferRenderable = new BufferRenderable(UnpooledByteBufAllocator.DEFAULT, true)

  // The gauge sums pending tasks over those executors in the group that are
  // `SingleThreadEventExecutor`s and ignores all others.
  GlobalStats.addChemistTasksQueueGauge { () =>
    eventLoopGroup.iterator().asScala.collect {
      case executor: SingleThreadEventExecutor => executor.pendingTasks()
    }.sum
  }

  /**
   * Batches use the default batch size from `splitPayload`. `Future.sequence` means the returned
   * future fails if any batch's send fails.
   */
  override def report(serviceType: ChemistServiceType, payloads: ChemistPayload): Future[Unit] = {
    Future.sequence(splitPayload(payloads).map(
      send(serviceType, _, backoffStrategy)
    )) flatMap (_ => Future.unit)
  }

  /**
   * The named group `consumer` captures the text between the last pair of quotes. For example,
   * "...is not enabled for consumer 'project:42'" yields "project:42".
   */
  val errorPattern: Regex = new Regex("Service 'firebaseappcheck.googleapis.com' is not " +
    "enabled for consumer '(.*)'", "consumer")

  /**
    * Gets the disabled consumer, if any, from the given error response string.
    * Consumers are disabled by disabling the AppCheck service for that consumer.
    * @param response The error response.
    * @return The disabled consumer's ID if specified in the response.
    */
  private def disabledConsumer(response: String): Option[String] = {
    // An unparseable body gives None, so the response falls through to the ordinary non-200 retry.
    RAW.parse[ChemistErrorResponse](response) match {
      case Failure(e) =>
        warn("cannot parse chemist report error response", e)
        None

      case Success(parsed) =>
        // error code 403, with status PERMISSION_DENIED and a message matching the expected
        // pattern means that the specified consumer (project) does not have the AppCheck service
        // enabled.
        if (parsed.error.code == 403 && parsed.error.status == "PERMISSION_DENIED") {
          errorPattern.findFirstMatchIn(parsed.error.message).map { m =>
            m.group("consumer")
          }
        } else {
          None
        }
    }
  }

  /**
    * Filter the operations in this payload to exclude those that have a consumerID on the blacklist.
    * @param serviceType The type of Chemist service to which this payload will be sent.
    * @param payload The payload to filter.
    * @return A copy of the payload with some operations removed, if the service type is
    *         AppCheckChemistService.
    */
  private def filterPayload(serviceType: ChemistServiceType, payload: ChemistPayload): ChemistPayload = {
    // Only AppCheck payloads are filtered; other service types are returned unchanged.
    if (serviceType == AppCheckChemistService) {
      val b: ListBuffer[ChemistOperation] = new ListBuffer()
      payload.operations.foreach { o: ChemistOperation =>
        if (!consumerBlacklist.contains(o.consumerId)) {
          b += o
        }
      }
      payload.copy(operations = b.result())
    } else {
      payload
    }
  }

  /**
   * Each call reads the credential again and serializes the payload again. A retry therefore uses
   * a refreshed token and the current blacklist.
   */
  private def send(serviceType: ChemistServiceType,
                   payload: ChemistPayload,
                   backoffStrategy: BackoffStrategy): Future[Unit] = {
    val p = Promise[Unit]()
    val statsName = serviceType.statsName

    eventLoopGroup.execute(() => {
      def retry(e: ChemistCallException,
                nextDelay: Option[(FiniteDuration, BackoffStrategy)] = backoffStrategy.nextDelay): Unit = {
        nextDelay match {
          case Some((delay, nextStrategy)) =>
            GlobalStats.logChemistCallRetry(statsName)
            warn("Failed to report chemist stats, will retry", e)
            // The promise takes the result of the delayed nested `send`, so `report` only finishes
            // when the whole retry chain ends.
            p.completeWith(eventLoopGroup.delayedFuture(delay)(send(serviceType, payload, nextStrategy)))
          case None =>
            GlobalStats.logChemistCallFailure(statsName)
            error("Retry exhausted while sending chemist stats", e)
            p.failure(e)
        }
      }

      (serialize(serviceType, payload), credentialCache.credential) match {
        // This case is matched before the credential check, so a fully filtered payload succeeds
        // even without a credential.
        case (Success(None), _) =>
          // If the filtered payload is empty, resolve immediately:
          p.success(())

        case (Success(Some(jsonBytes)), Some(cred)) =>
          val headers = Map(
            "Authorization" -> s"Bearer ${cred.accessToken}",
            "Content-Type" -> ContentTypes.JSON
          )
          val request = httpClient.newRequest(serviceType.endpoint, HttpMethod.POST, jsonBytes, headers)
          // Keep-alive lets the pipelined connection be reused for later requests.
          HttpHeaders.setKeepAlive(request, true)

          httpClient.send(request) onComplete {
            case Success(httpResp) =>
              httpResp.getStatus match {
                case HttpResponseStatus.OK =>
                  GlobalStats.logChemistCallSuccess(statsName)
                  p.success(())
                case _ =>
                  // The token is refreshed now so that the retried `send` picks up the new
                  // credential when it reads the cache.
                  if (httpResp.getStatus == HttpResponseStatus.UNAUTHORIZED) {
                    credentialCache.refreshCredential()
                  }
                  // If disabled-consumer error, blacklist the consumer and retry with shorter delay
                  val body = httpResp.content().toString(StandardCharsets.UTF_8)
                  // The body is copied to a String here, before `release` frees the response
                  // buffer.
                  disabledConsumer(body) match {
                    case Some(consumer) =>
                      consumerBlacklist.addIfAbsent(consumer)
                      // Blacklisting retries after one second and passes in the current strategy
                      // unchanged, so this retry does not use up a backoff step.
                      retry(ChemistCallException(s"Blacklisting consumer: $consumer"), Some((1.second, backoffStrategy)))
                    case None =>
                      retry(ChemistCallException(s"Non-200 server response: ${httpResp.getStatus}\n" +
                        StringHelpers.possiblyTruncate1k(body)))
                  }
              }
              // Release runs after every status branch, including the OK branch.
              httpResp.release()

            case Failure(e) => e match {
              case ex: UnknownHostException =>
                retry(ChemistCallException("Failed to resolve host", ex))
              case ex: SSLException =>
                retry(ChemistCallException("SSL handshake failed", ex))
              // Timeouts are wrapped without a cause, so only the endpoint ends up in the message.
              case _@(_: IdleTimeoutException | _: TimeoutException) =>
                retry(ChemistCallException("Timeout while fetching " + serviceType.endpoint))
              case ex: IOException =>
                retry(ChemistCallException("IOException on the request!", ex))
              case ChannelClosedException =>
                retry(ChemistCallException("Channel closed on the request!"))
              // Any exception not listed above fails the promise straight away, with no retry.
              case ex =>
                GlobalStats.logChemistCallFailure(statsName)
                error("Unknown exception caught while sending chemist results", ex)
                p.failure(ChemistCallException("Unknown exception caught while sending chemist results", ex))
            }
          }

        // Serialization failures are not retried. These include `ChemistPayloadTooLargeException`.
        case (Failure(e), _) =>
          GlobalStats.logChemistCallFailure(statsName)
          error("Failed to send chemist results: " + e)
          p.failure(e)

        // A missing credential fails the promise without a retry.
        case (_, None) =>
          GlobalStats.logChemistCallFailure(statsName)
          error("Caller forgot to wait initialization for the ChemistService!")
          p.failure(ChemistCallException("No credentials!"))
      }
    })

    p.future
  }

  /**
   * The result is Success(None) when filtering leaves no operations, and Success(Some(bytes)) when
   * the JSON fits. Otherwise it is a Failure from rendering or from the size limit.
   */
  private def serialize(serviceType: ChemistServiceType, payload: ChemistPayload): Try[Option[ByteBuf]] = {
    val filteredPayload = filterPayload(serviceType, payload)
    if (filteredPayload.operations.isEmpty) {
      Success(None)
    }
    else {
      RAW.renderTo(filteredPayload) flatMap { jsonBytes =>
        // The limit is strict. A body of exactly MAX_PAYLOAD_SIZE bytes (1 megabyte) is still
        // sent; one byte more fails.
        if (jsonBytes.readableBytes() > MAX_PAYLOAD_SIZE) {
          error("Chemist payload is too large! Size: " + jsonBytes.readableBytes())
          Failure(ChemistPayloadTooLargeException)
        }
        else {
          Success(Some(jsonBytes))
        }
      }
    }
  }
}
