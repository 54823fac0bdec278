/*
 * Defines what REST handlers return: either a request to forward the call to another host, or an
 * HTTP result that carries a status, headers and a payload rendered on demand into a Netty
 * ByteBuf. Success payloads are rendered from raw bytes, through a renderer bundled with the data,
 * or by the default encoder. Error payloads are always a pretty-printed map of response fields
 * plus the message. Preset errors are shared values, so withMessage and withResponseFields build
 * new instances instead of changing them. Companion factories turn operation failures and
 * namespace ownership errors into HTTP statuses.
 */
package com.firebase.server.rest

import com.firebase.server.http.HttpErrorEncoder
import com.firebase.server.networking.BufferRenderable

import com.firebase.core.util.{DomainInfo, Hostname, QualifiedHostname}
import com.firebase.core.namespace._
import io.netty.buffer.{ByteBuf, ByteBufAllocator, Unpooled}
import io.netty.handler.codec.http.HttpResponseStatus

import scala.concurrent.Future
import scala.language.implicitConversions
import scala.util.Success
import scala.util.Try

// Top level result type hierarchy for REST handlers
sealed trait HandlerResult
object HandlerResult {
  /**
   * Lets a handler return a plain result where a Future is expected, wrapping it in an
   * already-completed future so no execution context is needed.
   */
  implicit def resultToFutureResult[T <: HandlerResult](result: T): Future[T] = Future.successful(result)
}

sealed trait RestHttpResult extends HandlerResult {
  def status: HttpResponseStatus
  def headers: Map[String, String]
  /**
   * Rendering is deferred until an allocator is available, and the Try lets an encoding failure
   * come back as a value instead of a thrown exception.
   */
  def renderPayload(alloc: ByteBufAllocator, isPrettyPrint: Boolean): Try[ByteBuf]
}
/**
 * Not an HTTP result, so it has no status or payload; it only names the qualified host the request
 * should be forwarded to.
 */
case class ShouldProxyRequest(target: QualifiedHostname) extends HandlerResult
/**
 * The extra apply qualifies a bare new-owner hostname with the domain's internal name before
 * building the proxy result.
 */
object ShouldProxyRequest {
  /**
   * Proxies to the internal name of a moved namespace's new owner, like NamespaceMoved.proxyHostname.
   */
  def apply(newOwner: Hostname, domainInfo: DomainInfo): ShouldProxyRequest = ShouldProxyRequest(domainInfo.qualifyInternal(newOwner))
}

case class RestSuccess(status: HttpResponseStatus, data: Any, headers: Map[String, String] = Map.empty) extends RestHttpResult {
  override def renderPayload(alloc: ByteBufAllocator, isPrettyPrint: Boolean): Try[ByteBuf] = {
    val renderable = new BufferRenderable(alloc)
    data match {
      // Raw bytes are wrapped as they are, with no re-encoding, so both the allocator and
      // isPrettyPrint are ignored on this path.
      case RawResponse(dataBytes)                      => Success(Unpooled.wrappedBuffer(dataBytes))
      // Data that carries its own renderer uses that renderer, not the default encoder.
      case RenderableResponse(dataToRender, renderer)  => renderer.renderTo(dataToRender)(renderable)
      // Every other value, including the null payload of NoContent, goes through the default
      // encoder with export mode off and the caller's pretty-print choice.
      case _                                           => encoderForParams(isExport = false, isPrettyPrint).renderTo(data)(renderable)
    }
  }
}

object RestSuccess {
  val Ok = RestSuccess(HttpResponseStatus.OK, Map("status" -> "ok"))
  /**
   * The null data here does not match either wrapper case, so it reaches the default encoder
   * branch of renderPayload.
   */
  val NoContent = RestSuccess(HttpResponseStatus.NO_CONTENT, null)
  def apply(data: Any): RestSuccess = RestSuccess(HttpResponseStatus.OK, data)
}

case class RestError(
    status: HttpResponseStatus,
    message: String,
    headers: Map[String, String] = Map.empty,
    responseFields: Map[String, String] = Map.empty)
  extends RestHttpResult {

  override def renderPayload(alloc: ByteBufAllocator, isPrettyPrint: Boolean): Try[ByteBuf] =
    // isPrettyPrint is not used here, because errors always use the pretty-print encoder. The
    // message is merged in last, so it replaces any entry in responseFields that has the same
    // RestHandler.ERROR key.
    REST_PRETTY_PRINT_ENCODER.renderTo(responseFields ++ Map(RestHandler.ERROR -> message))(new BufferRenderable(alloc))

  // Ensure no predefined rest errors are modified by alter the relevant
  // case class instances need to be copied
  def withMessage(altMessage: String, extraHeaders: Map[String, String] = Map.empty) =
    // Returns a new instance and leaves the shared preset unchanged; on a duplicate header name,
    // the value from extraHeaders wins.
    RestError(status, altMessage, headers ++ extraHeaders)

  /**
   * Merges in the extra fields, and extraFields wins on any duplicate key; status, message and
   * headers are kept.
   */
  def withResponseFields(extraFields: Map[String, String]) = {
    RestError(status, message, headers, responseFields ++ extraFields)
  }

}

object RestError {
  // TODO review some of the duplicate errors and see if they can be reduced/customized

  val BadRequest = RestError(HttpResponseStatus.BAD_REQUEST, "Bad Request")
  val UnsupportedOperation = RestError(HttpResponseStatus.BAD_REQUEST, "Unsupported operation")
  val InvalidData = RestError(HttpResponseStatus.BAD_REQUEST, "Invalid data; couldn't parse JSON object, array, or value.")
  val InvalidMergeData = RestError(HttpResponseStatus.BAD_REQUEST, "Invalid data; couldn't parse JSON object. Are you sending a JSON object with valid key names?")
  def invalidKey(reason: String) = RestError(HttpResponseStatus.BAD_REQUEST, reason)
  val InvalidPath = RestError(HttpResponseStatus.BAD_REQUEST, "Invalid path")
  val InvalidParameter = RestError(HttpResponseStatus.BAD_REQUEST, "Invalid parameter value")
  val MissingNamespace = RestError(HttpResponseStatus.BAD_REQUEST, "No Firebase database name specified.")
  val MissingData = RestError(HttpResponseStatus.BAD_REQUEST, "No data supplied.")
  val UnsupportedQueryParams = RestError(HttpResponseStatus.BAD_REQUEST, "Querying related parameters not supported on this request type")
  val UnsupportedQueryShallowMixing = RestError(HttpResponseStatus.BAD_REQUEST, "Mixing 'shallow' and querying parameters is not supported")
  val UnsupportedETagShallowMixing = RestError(HttpResponseStatus.BAD_REQUEST, "Mixing 'shallow' and etag requests is not supported")
  val UnsupportedETagQueryMixing = RestError(HttpResponseStatus.BAD_REQUEST, "Mixing querying parameters and ETag requests is not supported")
  val UnsupportedETagMethod = RestError(HttpResponseStatus.BAD_REQUEST, "The 'X-Firebase-ETag' header is not supported with PATCH requests")

  val ETagComputeFailure = RestError(HttpResponseStatus.INTERNAL_SERVER_ERROR, "Failed to compute ETag for response data")
  val UnsupportedIfMatchMethod = RestError(HttpResponseStatus.BAD_REQUEST, "The 'if-match' header is not supported with GET, PATCH or POST requests")
  val UnsupportedIfNoneMatchMethod = RestError(HttpResponseStatus.BAD_REQUEST, "The 'if-none-match' header is not supported with PUT, POST, PATCH or DELETE requests")
  val UnsupportedMatchParamMixing = RestError(HttpResponseStatus.BAD_REQUEST, "Mixing 'shallow', querying parameters or 'print=silent' and if-match or if-none-match requests is not supported")
  val UnsupportedIfMatchAndIfNonematch = RestError(HttpResponseStatus.BAD_REQUEST, "The 'if-none-match' and 'if-match' headers cannot both be set in one request")
  val UnsupportedETagAndPatch = RestError(HttpResponseStatus.BAD_REQUEST, "The 'X-Firebase-ETag' header is not supported with PATCH requests")

  val NotFound = RestError(HttpResponseStatus.NOT_FOUND, "404 Not Found")
  /**
   * The fully qualified name reads the reason from the core namespace package rather than the
   * local BAD_REQUEST MissingNamespace value above, which would otherwise shadow it.
   */
  val NamespaceDisabled = RestError(HttpResponseStatus.NOT_FOUND, com.firebase.core.namespace.MissingNamespace.reason)

  val AccessDenied = RestError(HttpResponseStatus.FORBIDDEN, "Permission denied.")
  val Unauthorized = RestError(HttpResponseStatus.UNAUTHORIZED, "Unauthorized request.")
  val AppcheckInvalid = RestError(HttpResponseStatus.UNAUTHORIZED, "Invalid appcheck token.")
  val AppcheckMissing = RestError(HttpResponseStatus.UNAUTHORIZED, "Missing appcheck token.")
  val InvalidNamespace = RestError(HttpResponseStatus.FORBIDDEN, "Invalid Firebase database name")

  val MethodNotAllowed = RestError(HttpResponseStatus.METHOD_NOT_ALLOWED, "Unsupported request type")

  val StreamingNotSupported = RestError(HttpResponseStatus.NOT_ACCEPTABLE, "Event stream is not supported by this endpoint")

  val InternalError = RestError(HttpResponseStatus.INTERNAL_SERVER_ERROR, "Unexpected server error")

  val NamespaceUnavailable = RestError(HttpResponseStatus.SERVICE_UNAVAILABLE, "Firebase database instance is inactive")

  val UnsupportedContentEncoding = RestError(HttpResponseStatus.UNSUPPORTED_MEDIA_TYPE, "Unsupported Content-Encoding")

  val ExpectationFailed = RestError(HttpResponseStatus.EXPECTATION_FAILED, "Expectation failed")
  val PreconditionFailed = RestError(HttpResponseStatus.PRECONDITION_FAILED, "Precondition failed")

  val PayloadTooLarge = RestError(HttpResponseStatus.REQUEST_ENTITY_TOO_LARGE, "Payload is too large")

  /**
   * The status comes from HttpErrorEncoder, and the failure's reason and response fields are
   * carried over; no extra headers are added.
   */
  def apply(failure: VisibleOperationFailure): RestError = {
    RestError(
      HttpErrorEncoder.httpStatus(failure),
      failure.reason,
      Map.empty,
      failure.responseFields
    )
  }

  /**
   * Cases are checked in order, so a specific subtype must come before the final OwnershipError
   * catch-all, which turns anything unmatched into a 400 with the error string. Example: a
   * FutureHashMismatch becomes 417 Expectation Failed, while a NonLocalNamespace becomes 404 with
   * "<ns> is owned by <owner>".
   */
  def apply(ownershipError: OwnershipError): RestError = ownershipError match {
    case err: FutureHashMismatch => ExpectationFailed.withMessage(err.errorString)
    case err: CurrentHashMismatch => PreconditionFailed.withMessage(err.errorString)
    case nonExistentNamespace: NonExistentNamespace => RestError.NotFound.withMessage(s"${nonExistentNamespace.ns} does not exist")
    case _: OutOfRegionNamespace => RestError.NotFound.withMessage(ownershipError.errorString)
    case nonLocalNamespace: NonLocalNamespace => RestError.NotFound.withMessage(s"${nonLocalNamespace.ns} is owned by ${nonLocalNamespace.owner}")
    case _: OwnershipError => RestError.InvalidParameter.withMessage(ownershipError.errorString)
  }
}
