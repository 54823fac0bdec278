package com.firebase.server.stats

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.firebase.core.util.QualifiedHostname
import com.firebase.server.client.{NettyHttpBesieger, Resolver}
import com.firebase.server.networking._
import com.firebase.server.security.{CredentialCache, GCECredentialExchanger}
import com.firebase.util.backoffStrategy.FibonacciBackoffStrategy
import com.firebase.util.logging.Logging
import com.twitter.conversions.StorageUnitOps._

import scala.concurrent.Future
import scala.language.postfixOps

/**
  * A service to be used to report chemist payloads.
  */
trait ChemistService {

  /**
    * Asynchronously report a batch of `ChemistOperations`
    * @param serviceType The type of chemist service to report to
    * @param payload Payload to be reported
    * @return A `Future[Unit]` that is resolved once the logs have been sent successfully, or that
    *         fails with a `ChemistCallException` or a serialization error
    */
  def report(serviceType: ChemistServiceType, payload: ChemistPayload): Future[Unit]
}

object ChemistService extends Logging {

  /**
    * The max payload size for a request that will be accepted by the chemist service
    */
  private[stats] val MAX_PAYLOAD_SIZE: Long = (1 megabyte).inBytes

  /**
    * The number of operations to send to Chemist in one batch.
    */
  private[stats] val DEFAULT_BATCH_SIZE: Int = (MAX_PAYLOAD_SIZE / (2 kilobytes).inBytes).toInt

  /**
    * Constructs a Chemist Service that will handle sending the requests
    * @return An instance of the Chemist Service
    */
  def apply(config: ChemistLoggerConfig): ChemistService = {
    // One event-loop thread is shared by the HTTP client, the credential cache and the service, so
    // their callbacks never run concurrently with each other.
    val chemistThread = eventLoopGroup(1, "ChemistReport")
    // Throws on a malformed chemist URL, so a bad config fails here at construction rather than on
    // the first report.
    val host = QualifiedHostname.fromUrlStringOrThrow(config.chemistUrl)
    // SSL is enabled, and at most one request is pipelined per connection
    val httpBesieger = new NettyHttpBesieger(host, chemistThread, Resolver.Default, FibonacciBackoffStrategy,
      sslEnabled = true, maxPipeline = 1)
    val cache = CredentialCache.create(GCECredentialExchanger.get, chemistThread, "chemist stats")
    new NettyChemistService(httpBesieger, chemistThread, FibonacciBackoffStrategy, cache, config.maxBatchSize)
  }

  /**
    * Splits a payload into batches of a given size. The service ID is duplicated across the batches
    * @param chemistPayload The payload to split in chunks
    * @param batchSize The number of operations to include in each request
    * @return An iterator yielding chunks of the initial payload
    */
  def splitPayload(chemistPayload: ChemistPayload, batchSize: Int = DEFAULT_BATCH_SIZE): Iterator[ChemistPayload] = {
    // noinspection ScalaStyle
    chemistPayload.operations.grouped(batchSize).map(ChemistPayload(_, chemistPayload.serviceConfigId))
  }
}

/**
 * A null cause means the exception has no underlying cause.
 */
final case class ChemistCallException(msg: String, cause: Throwable = null)
  extends Exception(msg, cause)
/**
 * A single shared instance is thrown for every oversized payload, so it carries no size or stack
 * specific to one call.
 */
case object ChemistPayloadTooLargeException extends Exception(s"Chemist payload too large!")

/**
 * Unknown fields in the error body are ignored so that extra fields do not make parsing fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class ChemistErrorDetails(code: Int, message: String, status: String)
/**
 * Matches an error body of the form {"error": {"code", "message", "status"}}.
 */
case class ChemistErrorResponse(error: ChemistErrorDetails)
