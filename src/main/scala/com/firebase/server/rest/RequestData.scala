/*
 * Wraps a decoded namespace request, its namespace bundle and the raw payload string, and exposes
 * the request's flags plus helpers that turn the payload, query parameters and headers into Result
 * values. Conversions go through safely, so a thrown non-fatal exception becomes an
 * UnsupportedOperation error rather than escaping. Path and length checks report NotFound or
 * InvalidParameter instead. envelope packages a DataMessage with the request's client info,
 * metadata and debug target.
 */
package com.firebase.server.rest

import com.firebase.server.http.HttpRequestParameters
import com.firebase.server.router.decoder.NamespaceRequest
import scala.util.Try
import scala.util.control.NonFatal
import com.firebase.core.security.{Credentials, SecurityClaims}
import com.firebase.core.namespace.{DataMessage, DataRequestEnvelope}
import com.firebase.util.collections.path.Path
import com.firebase.core.NamespaceBundle
import com.firebase.core.namespace.rules.engine.TextDebugTarget
import com.firebase.util.logging.Logging
import com.firebase.util.misc.Protocol
import com.firebase.util.result._

case object RequestData {

  /**
   * The by-name assertion runs inside Try: true gives Value(()), while false or a thrown exception
   * both give BadRequest.
   */
  def ensure(assertion: => Boolean): Result[RestError, Unit] = {
    Try {
      assertion
    }.toOption collect {
      case res if res => Value[Unit](())
    } getOrElse {
      Error[RestError](RestError.BadRequest)
    }
  }
}

case class RequestData(msg: NamespaceRequest, nsBundle: NamespaceBundle, payload: String, debugTarget: TextDebugTarget = new TextDebugTarget()) extends Logging {

  def path: Path = msg.path

  /**
   * Requests sent without credentials fall back to Credentials.empty, so callers never see an
   * Option.
   */
  val creds = msg.clientInfo.originalCredentials.getOrElse(Credentials.empty)

  /**
   * The claims the request was sent with; a request whose claims failed to parse gets the empty ones.
   */
  val claims = msg.clientInfo.originalClaims.getOrElse(SecurityClaims.empty)

  def params: HttpRequestParameters = msg.params

  def isPrettyPrint: Boolean = msg.isPrettyPrint

  def isStrictFormatRequest: Boolean = msg.isStrictFormatRequest

  def isSuperUser: Boolean = msg.clientInfo.isSuperUser

  def keepAlive: Boolean = msg.keepAlive

  def envelope(dataMsg: DataMessage, protocol: Protocol = Protocol.RestHttp) = {
    DataRequestEnvelope(dataMsg, debugTarget, msg.isExportRequest, msg.clientInfo, msg.metadata, protocol)
  }

  /**
   * Returns the segment at pos, provided it is the last segment of the path
   */
  def pathSegment(pos: Int): Result[RestError, String] = {
    // With a three-segment path, pos 2 returns path(2); pos 1 gives NotFound because that segment
    // is not the last one.
    if (path.length == pos + 1) {
      Value(path(pos))
    } else {
      Error(RestError.NotFound)
    }
  }

  def readBooleanPayload(): Result[RestError, Boolean] = readPayload(_.toBoolean)

  def readIntPayload: Result[RestError, Int] = readPayload(_.toInt)

  def readOptionalIntPayload: Result[RestError, Option[Int]] = readOptionalPayload(_.toInt)

  def readLongPayload: Result[RestError, Long] = readPayload(_.toLong)

  def readOptionalLongPayload: Result[RestError, Option[Long]] = readOptionalPayload(_.toLong)

  def readOptionalStringPayload: Result[RestError, Option[String]] = readOptionalPayload(identity)

  /**
   * Allow for null values
   */
  def readOptionalPayload[A](f: String => A): Result[RestError, Option[A]] = safely {
    // Only the exact text "null" maps to None; any other payload goes to f, and a failed
    // conversion becomes UnsupportedOperation via safely.
    if (payload == "null") None
    else Some(payload) map f
  }

  def readPayload[A](f: String => A): Result[RestError, A] = {
    // A failed conversion yields an error result instead of throwing
    safely(f(payload))
  }

  def payloadNoLongerThan(limit: Int): Result[RestError, String] = {
    // The comparison is inclusive: with limit 10, a 10-character payload is accepted.
    if (payload.length <= limit) {
      Value(payload)
    } else {
      Error(RestError.InvalidParameter)
    }
  }

  def readDryRunParam(): Result[RestError, Boolean] = {
    // A missing dryRun parameter defaults to false, but a present, unparseable value still yields
    // an error.
    readBooleanParam("dryRun") map (_ getOrElse false)
  }

  /**
   * Lowercasing lets "TRUE" parse as true; a value such as "yes" throws and becomes an error.
   */
  def readBooleanParam(paramName: String): Result[RestError, Option[Boolean]] = readParam(paramName)(_.toLowerCase.toBoolean)

  /**
   * Absent and malformed parameters both collapse to false here, unlike readBooleanParam, which
   * reports the malformed case.
   */
  def isParamTrue(paramName: String): Boolean = readBooleanParam(paramName) match {
    case Value(Some(value)) => value
    case _                  => false
  }

  def readLongParam(paramName: String): Result[RestError, Option[Long]] = readParam(paramName)(_.toLong)

  // TODO: Maybe push the exception handling inside HttpRequest class
  def readParam[A](paramName: String)(f: String => A): Result[RestError, Option[A]] = safely {
    // Option turns a null lookup into None, so an absent parameter is Value(None) and f is never
    // called.
    Option(params get paramName) map f
  }

  // TODO: Maybe push the exception handling inside HttpRequest class
  def readStringHeader(header: String): Result[RestError, Option[String]] = readHeader(header)(identity)

  def isHeaderDefined(header: String): Boolean = msg.request.headers.contains(header)

  def readBooleanHeader(header: String): Result[RestError, Option[Boolean]] = readHeader(header)(_.toLowerCase.toBoolean)

  // TODO: Maybe push the exception handling inside HttpRequest class
  def readHeader[A](headerName: String)(f: String => A): Result[RestError, Option[A]] = safely {
    // Same pattern as readParam: a missing header is Value(None), and only a failing conversion is
    // an error.
    Option(msg.request.headers get headerName) map f
  }

  /**
   * Only NonFatal exceptions are caught; fatal errors such as OutOfMemoryError still propagate.
   */
  private def safely[A](action: => A): Result[RestError, A] = try {
    Value(action)
  } catch {
    case NonFatal(_) => Error(RestError.UnsupportedOperation)
  }
}
