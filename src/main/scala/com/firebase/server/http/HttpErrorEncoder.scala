/*
 * Turns visible operation failures into HTTP error responses. httpStatus maps each failure type to
 * a status code, and renderError puts that status and the failure's reason into an ErrorResponder.
 * The other helpers build responders straight from a status: 400, 404 and 500 errors, and
 * permanent or temporary redirects that carry a Location header. Optional text becomes an empty
 * body, and the origin and headers are passed through unchanged.
 */
package com.firebase.server.http

import com.firebase.core.namespace._
import com.firebase.server.http.messages.ErrorResponder
import io.netty.handler.codec.http._

/**
  * Encodes server level errors
  */
object HttpErrorEncoder {
  /**
   * There is no wildcard case, so a failure type not listed here raises a MatchError. For example,
   * WriteTooLarge gives 400 and TooManyRequestsWithDelay gives 429.
   */
  def httpStatus(failure: VisibleOperationFailure) = failure match {
    case err: IndexNotDefined => HttpResponseStatus.BAD_REQUEST
    case err: InternalError => HttpResponseStatus.INTERNAL_SERVER_ERROR
    case MissingNamespace => HttpResponseStatus.NOT_FOUND
    case err: InvalidParameters => HttpResponseStatus.BAD_REQUEST
    case err: Unauthorized => HttpResponseStatus.UNAUTHORIZED
    case err: ExpiredToken => HttpResponseStatus.UNAUTHORIZED
    case err: PreconditionFailed => HttpResponseStatus.PRECONDITION_FAILED
    case err: InvalidOperation => HttpResponseStatus.METHOD_NOT_ALLOWED
    case err: InvalidState => HttpResponseStatus.CONFLICT
    case DataTooLarge | WriteTooLarge | DepthTooLarge | PathTooLong | TooManyTriggers | TriggerPayloadTooLarge => HttpResponseStatus.BAD_REQUEST
    case TooManyRequests | _: TooManyRequestsWithDelay => HttpResponseStatus.TOO_MANY_REQUESTS
    case err: InvalidToken => HttpResponseStatus.UNAUTHORIZED
    case _: Unavailable | _: UnavailableWithDelay => HttpResponseStatus.SERVICE_UNAVAILABLE
    // Quota, concurrency-limit and downgrade failures all map to 402 Payment Required.
    case _: OverBillingQuota | _: HitConcurrentsLimit | _: DatabaseDowngraded => HttpResponseStatus.PAYMENT_REQUIRED
    // ActionNotTaken maps to 304 Not Modified rather than an error code.
    case err: ActionNotTaken => HttpResponseStatus.NOT_MODIFIED
    case _: DatabaseDisabledByUser | _: DatabaseDeactivated => HttpResponseStatus.LOCKED
    case err: WrongRegion => HttpResponseStatus.NOT_FOUND
  }

  def renderError(failure: VisibleOperationFailure, origin: Option[String], headers: Map[String, String]): ErrorResponder = {
    new ErrorResponder(httpStatus(failure), failure.reason, origin, headers)
  }

  // Some changes don't need custom headers or messages
  def renderError(status: HttpResponseStatus,
                  errorText: Option[String] = None,
                  origin: Option[String] = None,
                  headers: Map[String, String] = Map.empty) =
    // When errorText is None, the response body is an empty string.
    new ErrorResponder(status, errorText.getOrElse(""), origin, headers)

  def render400(errorText: Option[String] = None, headers: Map[String, String] = Map.empty) =
    renderError(HttpResponseStatus.BAD_REQUEST, errorText = errorText, headers = headers)

  def render404(origin: Option[String] = None) =
    // The body is always the fixed text "not found", and this method takes no extra headers.
    new ErrorResponder(HttpResponseStatus.NOT_FOUND, "not found", origin)

  def render500(errorText: Option[String] = None,
                origin: Option[String] = None,
                headers: Map[String, String] = Map.empty) =
    renderError(HttpResponseStatus.INTERNAL_SERVER_ERROR, errorText, origin, headers)

  def renderRedirect(location: String, headers: Map[String, String] = Map.empty) =
    // Location is added first, so a caller's own Location header wins over the location argument.
    new ErrorResponder(HttpResponseStatus.MOVED_PERMANENTLY, "", headers = Map("Location" -> location) ++ headers)

  def renderTemporaryRedirect(location: String, headers: Map[String, String] = Map.empty) =
    // Here the caller's headers come first, so Location and the wildcard CORS header override any
    // caller values with the same keys.
    new ErrorResponder(HttpResponseStatus.TEMPORARY_REDIRECT, "", headers = headers ++ Map("Location" -> location, "Access-Control-Allow-Origin" -> "*"))
}
