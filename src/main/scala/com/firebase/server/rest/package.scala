package com.firebase.server

import com.firebase.core.NamespaceBundle
import com.firebase.core.metadata.VersionedProperty
import com.firebase.core.namespace._
import com.firebase.core.stats.GlobalStats
import com.firebase.core.util.QualifiedHostname
import com.firebase.server.http.{HttpRequestParameters, HttpErrorEncoder}
import com.firebase.server.http.messages.ErrorResponder
import com.firebase.server.response.messages.CustomHeaders
import com.firebase.server.rest.messages.JsonResponder
import com.firebase.server.router.decoder.DecodedRequest
import com.firebase.server.router.PipelinedChannelWriter
import com.firebase.util.encoding.json._
import com.firebase.util.encoding.{snapshot, Encoder}
import com.firebase.util.logging.Logging
import com.firebase.util.misc.StringHelpers
import com.firebase.util.result._
import com.firebase.util.validate.{MaximumPayloadSizeException, ValidateLimits}
import io.netty.buffer.Unpooled
import io.netty.handler.codec.http.{QueryStringEncoder, HttpRequest}
import io.netty.util.CharsetUtil

import com.firebase.util.collections.path._

import com.fasterxml.jackson.databind.JsonMappingException

import scala.concurrent.{ExecutionContext, Future}
import scala.language.implicitConversions
import scala.util.Try

/**
 * All four encoders share the maxEncodingSize cap; exceeding it is what the PayloadTooLarge
 * mapping in handleRestHttpResponse handles.
 */
package object rest extends Logging {
  /*
   * Encoders used for REST calls
   */
  val REST_ENCODER = JSONEncoder(snapshot.SnapshotWriter.REST_FEATURES,
    Set(SimulationEventSerializerModule),
    maxSize = ValidateLimits.maxEncodingSize)
  val REST_PRETTY_PRINT_ENCODER = JSONEncoder(snapshot.SnapshotWriter.REST_FEATURES,
    Set(SimulationEventSerializerModule),
    Set(PrettyPrint),
    maxSize = ValidateLimits.maxEncodingSize)
  val REST_EXPORT_ENCODER = JSONEncoder(snapshot.SnapshotWriter.REST_EXPORT_FEATURES,
    Set(SimulationEventSerializerModule),
    maxSize = ValidateLimits.maxEncodingSize)
  val REST_EXPORT_PRETTY_PRINT_ENCODER = JSONEncoder(snapshot.SnapshotWriter.REST_EXPORT_FEATURES,
    Set(SimulationEventSerializerModule),
    Set(PrettyPrint),
    maxSize = ValidateLimits.maxEncodingSize)

  /* Don't allow Strings to be arbitrarily long in error messages */
  val MAX_ERROR_STRING_LENGTH = 1024
  val truncatedString: String => String = x => StringHelpers.possiblyTruncate(MAX_ERROR_STRING_LENGTH)(x)

  private[rest] def encoderForParams(isExport: Boolean, isPrettyPrint: Boolean): Encoder[String] = {
    (isExport, isPrettyPrint) match {
      case (true, true)   => REST_EXPORT_PRETTY_PRINT_ENCODER
      case (true, false)  => REST_EXPORT_ENCODER
      case (false, true)  => REST_PRETTY_PRINT_ENCODER
      case (false, false) => REST_ENCODER
    }
  }

  /**
   * Helper to allow the conversion from a Result[RestError, Future[T]] to a Future[T]
   *
   * @param result The input result
   * @tparam T The type param to eventually be returned inside the future
   *
   * @return If result was a Value, the inner Future[T] value, otherwise the RestError converted to a Future
   */
  implicit def errorOrFutureToFuture[T >: RestError](result: Result[RestError, Future[T]]): Future[T] = result match {
    // The error becomes an already-completed Future, so callers handle both branches alike.
    case Error(err) => HandlerResult.resultToFutureResult(err)
    case Value(fut) => fut
  }

  /**
   * Given a DecodedRequest and  Try[RestHttpResult], perform the Try unwrapping, mapping any Failures to proper
   * RestErrors, then rendering it into a JsonResponder that is sent back via the PipelinedChannelWriter.  Specifically,
   * it takes any MaximumPayloadSizeExceptions (whether wrapped or not) and maps their resolutions to be
   * RestError(PayloadTooLarge)
   *
   * @param msg The DecodedRequest that initiated this response
   * @param writer The PipelinedChannelWriter that the responder will be send via
   * @param tryResult The Try that results from the operations
   *
   * @return The number of bytes the payload consisted of
   */
  def handleRestHttpResponse(msg: DecodedRequest, writer: PipelinedChannelWriter, tryResult: Try[RestHttpResult]): Int = {
    // A failure of the operation itself is logged and hidden from the client as InternalError;
    // rendering failures are handled separately below.
    val response = TryConversion(tryResult).mapError {
      t =>
        error("An unknown error occurred", t)
        RestError.InternalError
    }.flatMap {
      result => TryConversion(result.renderPayload(writer.alloc, msg.isPrettyPrint)).mapError {
        // Jackson can report an oversized encoding as a JsonMappingException whose cause is
        // MaximumPayloadSizeException, so that wrapped form must map to PayloadTooLarge just like
        // the bare exception below.
        case e: JsonMappingException if e.getCause == MaximumPayloadSizeException =>
          warn("Failed to render rest response due to exceeding max size.")
          RestError.PayloadTooLarge
        case MaximumPayloadSizeException =>
          warn("Failed to render rest response due to exceeding max size.")
          RestError.PayloadTooLarge
        case e =>
          // The result is truncated to MAX_ERROR_STRING_LENGTH characters so a large payload does
          // not flood the log.
          val trimmed = truncatedString(result.toString)
          error(s"Failed to render rest response to ${msg.getClass.getSimpleName}: $trimmed", e)
          RestError.InternalError
      }.map {
        payload => (result.status, payload, result.headers)
      }
    }
    // If the error cannot be rendered through the encoder either, its plain message is sent as
    // UTF-8 bytes, so a response is always written.
    val (status, payload, headers) = response.valueOr { e =>
      (e.status, e.renderPayload(writer.alloc, msg.isPrettyPrint).getOrElse(Unpooled.copiedBuffer(e.message, CharsetUtil.UTF_8)), e.headers)
    }

    // The size is read before the buffer goes to the writer, because writing may consume it.
    val payloadSize = payload.readableBytes()
    // Every REST response gets "Cache-Control: no-cache"; since Map + replaces keys, this wins
    // over any Cache-Control header the result carried.
    val responder = JsonResponder(status, payload, msg.params, headers + ("Cache-Control" -> "no-cache"), msg.origin)
    writer.writeAndFinish(responder)
    payloadSize
  }

  final implicit class RestFutureHelper[V <: VisibleOperationResult](val future: Future[V]) extends AnyVal {

    private def defaultConvert(res: VisibleOperationResult): HandlerResult = res match {
      // A result from the wrong server is proxied to the owning host rather than reported as an
      // error.
      case wsr: WrongServerResult => ShouldProxyRequest(wsr.proxyHostname)
      case vof: VisibleOperationFailure => RestError(vof)
      case os: OperationSuccess => RestSuccess(os.data)
    }

    def toSpecialFut(special: PartialFunction[V, Future[HandlerResult]])(implicit context: ExecutionContext): Future[HandlerResult] = {
      // Results the partial function does not match fall back to defaultConvert; its HandlerResult
      // must be implicitly converted to a Future to fit applyOrElse here.
      future.flatMap(special.applyOrElse(_, (res: VisibleOperationResult) => defaultConvert(res)))
    }

    def toSpecial(special: PartialFunction[V, HandlerResult])(implicit context: ExecutionContext): Future[HandlerResult] = {
      future.map(special.applyOrElse(_, (res: VisibleOperationResult) => defaultConvert(res)))
    }

    /**
     * Only OperationSuccess reaches onSuccess; failures and wrong-server results still go through
     * defaultConvert.
     */
    def toSuccess(onSuccess: Any => HandlerResult)(implicit context: ExecutionContext): Future[HandlerResult] = {
      toSpecial {
        case suc: OperationSuccess => onSuccess(suc.data)
      }
    }

    def toSuccessData(implicit context: ExecutionContext): Future[HandlerResult] = toSuccess(RestSuccess(_))

    def toSuccessOk(implicit context: ExecutionContext): Future[HandlerResult] = toSuccess(_ => RestSuccess.Ok)

    def toSuccessNoContent(implicit context: ExecutionContext): Future[HandlerResult] = toSuccess(_ => RestSuccess.NoContent)
  }

  /**
   * Retrieves the headers used for billing related info from a NamespaceBundle's metadata
   *
   * @param bundle The NamespaceBundle for which the headers should be retrieved
   *
   * @return A Map of headers
   */
  def billingHeaders(bundle: NamespaceBundle): Map[String, String] = {
    var headers = Map.empty[String,String]
    VersionedProperty.unwrapVersion(bundle.metadata.uuid).foreach {
      uuid => headers = headers.updated(CustomHeaders.X_FIREBASE_UUID, uuid)
    }
    // Project id and number are set together, so either both headers are present or neither.
    bundle.project.foreach {
      project => headers = headers.updated(CustomHeaders.X_FIREBASE_PROJECT_ID, project.id)
        headers = headers.updated(CustomHeaders.X_FIREBASE_PROJECT_NUMBER, project.number)
    }
    headers
  }

  def streamingRedirectResponse(bundle: NamespaceBundle, owner: QualifiedHostname, path: Path, params: HttpRequestParameters): ErrorResponder = {
    streamingRedirectResponse(bundle.namespace, owner, path, params, billingHeaders(bundle))
  }

  /**
   * A convenience function for creating a temporary redirect ErrorResponder that will redirect to a streaming connection
   *
   * @param namespace The namespace for which this would be redirecting
   * @param owner The QualifiedHostname that is the new owner
   * @param path The path that should be redirected to (appended to the new owner's qualified domain name)
   * @param params Query parameters for the incoming request, which should be passed through too
   * @param headers The headers to set in the response
   *
   * @return An ErrorResponder to return to the client
   */
  def streamingRedirectResponse(
                                 namespace: String,
                                 owner: QualifiedHostname,
                                 path: Path,
                                 params: HttpRequestParameters,
                                 headers: Map[String, String] = Map.empty
                               ): ErrorResponder = {
    // The redirect is counted even when URI building fails and a 400 is returned.
    GlobalStats.logRedirectedRequest()

    // Each path segment is URL-encoded before joining, so reserved characters in keys cannot
    // change the redirect path.
    val pathString =  path.map(StringHelpers.urlEncode).toPathString("json")
    val location = "https://" + owner.domainName + pathString

    val encoder = new QueryStringEncoder(location, CharsetUtil.UTF_8)
    // Only the first value of each incoming parameter is forwarded.
    var sawNamespace = false
    params.foreach {
      case (param, values) =>
        encoder.addParam(param, values.get(0))
        sawNamespace = sawNamespace || param == "ns"
    }

    // "ns" is added only when the client did not send it, so a client-supplied namespace is never
    // overridden.
    if (!sawNamespace) {
      encoder.addParam("ns", namespace)
    }
    encoder.addParam(RestHandler.STREAMING_PARAM, "true")

    // toUri throws on a malformed URI; that case becomes a 400 instead of a redirect.
    Try(encoder.toUri.toString).map {
      URIString => HttpErrorEncoder.renderTemporaryRedirect(URIString, headers)
    }.getOrElse {
      HttpErrorEncoder.render400(Some("Invalid URI"))
    }
  }

  final implicit class HttpRequestExtentions(val req: HttpRequest) extends AnyVal {
    /**
     * @return The "Origin" header from the request
     */
    def origin: Option[String] = Option(req.headers().get("Origin"))

    /**
     * @return The "Referer" header from the request
     */
    def referer: Option[String] = Option(req.headers().get("Referer"))
  }
}
