/*
 * Serves REST requests for a namespace on a Netty HTTP pipeline. OPTIONS requests are answered by
 * an OptionsResponder, streaming requests go to handleStreaming, and all other requests are
 * optionally path-checked, dispatched by HTTP method and written out through handleHttpResponse.
 * Requests for a namespace held by another server are redirected when streaming and proxied
 * otherwise, and routing failures are mapped to RestError results. The per-method handlers default
 * to MethodNotAllowed, so a concrete handler overrides only the verbs it serves. After a handler's
 * future completes, debug or connection-close headers are merged into its RestSuccess or
 * RestError.
 */
package com.firebase.server.rest

import com.firebase.core.NamespaceBundle
import com.firebase.core.namespace.{MissingNamespace, VisibleOperationFailure, WrongServerResult}
import com.firebase.core.namespace.cluster.Local
import com.firebase.core.security.{CloudResourceManagerClient, CloudResourceManagerPermissionDenied, SecurityClaims}
import com.firebase.core.stats.GlobalStats
import com.firebase.core.util.QualifiedHostname
import com.firebase.server.http.HttpRequestParameters
import com.firebase.server.response.messages.CustomHeaders
import com.firebase.server.rest.RestHandler._
import com.firebase.server.rest.messages.OptionsResponder
import com.firebase.server.router.decoder.NamespaceRequest
import com.firebase.server.router.{NamespaceRequestHandler, PipelinedChannelWriter}
import com.firebase.util.collections.path.validateFirebasePath
import com.firebase.util.encoding.Encoder
import com.firebase.util.logging.Logging
import com.firebase.util.misc.StringHelpers
import com.firebase.util.protocol.InputValidationException
import com.firebase.util.validate.{MaximumDepthSizeException, MaximumPathLengthException, ValidationException}
import io.netty.handler.codec.http.{FullHttpRequest, HttpMethod, HttpVersion}
import io.netty.util.CharsetUtil

import scala.concurrent.duration.DurationInt
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

/**
 * Shared query-parameter names, header names and special values, plus truncation helpers bound to
 * fixed limits.
 */
object RestHandler {
  val PRINT_PARAM = "print"
  val PRINT_PRETTY = "pretty"
  val PRINT_SILENT = "silent"
  val JSONP_PARAM = "callback"
  val FORMAT_PARAM = "format"
  val FORMAT_EXPORT = "export"
  val FORMAT_STRICT = "strict"
  val DOWNLOAD_PARAM = "download"
  val STREAMING_PARAM = "sse"
  val AUTH_PARAM = "auth"
  val ACCESS_TOKEN_PARAM = "access_token"
  val AUTH_VARIABLE_OVERRIDE = "auth_variable_override"
  val SHALLOW_PARAM = "shallow"
  val ETAG_HEADER = "ETag"
  val HASH_OF_NULL = "null_etag"
  val WILDCARD_HASH = "*"
  val ERROR = "error"
  val GENERATED_POST_KEYNAME = "name"

  private[RestHandler] val THREE_KILOBYTES = 3 * 1024
  /**
   * Partially applied truncator with the 3 * 1024 = 3072 limit, used only for the auth debug
   * header.
   */
  private[RestHandler] val possiblyTruncateDebugHeader = StringHelpers.possiblyTruncate(THREE_KILOBYTES) _

  val possiblyTruncate = StringHelpers.possiblyTruncate(100) _

  val CONNECTION_CLOSE_MAP = Map("Connection" -> "close")
}

case class RenderableResponse(data: Any, encoder: Encoder[String])
case class RawResponse(data: Array[Byte])

trait RestHandler extends NamespaceRequestHandler with Logging {
  protected val encoder: Encoder[String] = REST_ENCODER
  protected val prettyPrintEncoder: Encoder[String] = REST_PRETTY_PRINT_ENCODER
  protected val exportEncoder: Encoder[String] = REST_EXPORT_ENCODER
  protected val prettyPrintExportEncoder: Encoder[String] = REST_EXPORT_PRETTY_PRINT_ENCODER

  /**
   * Used both for wrong-server requests and for results that ask to be proxied.
   */
  protected def proxyProvider: ProxyProvider

  protected def crmClient: CloudResourceManagerClient

  override def handleLocalRequest(msg: NamespaceRequest, local: Local, bundle: NamespaceBundle, writer: PipelinedChannelWriter)
                                 (implicit context: ExecutionContext): Unit = {

    // OPTIONS is matched before claims are inspected, so a preflight is answered even when
    // authorization would fail.
    msg.request.getMethod match {
      case HttpMethod.OPTIONS => handleOptionsRequest(writer, msg.request)
      case _ =>
        // originalClaims is a Try. A permission-denied failure becomes Unauthorized, and any other
        // failure is logged and answered as NamespaceUnavailable.
        msg.clientInfo.originalClaims match {
          case Success(claims) =>
            if (isStreaming(msg.request, msg.params)) {
              handleStreaming(msg, writer, bundle, claims)
            } else {
              // Passing the bundle turns on encoding-allocation measurement, and the Int the
              // future yields is recorded as the response size.
              handleHttpResponse(msg, writer, handleIncomingRequest(msg, bundle), Some(bundle)).foreach(bundle.stats.logRestResponseSize)
            }
          case Failure(CloudResourceManagerPermissionDenied) =>
            handleHttpResponse(msg, writer, HandlerResult.resultToFutureResult(RestError.Unauthorized))
          case Failure(e) =>
            // doOncePer rate-limits this log to once per 10 seconds under the given key, so a
            // burst of failures logs only once.
            GlobalStats.doOncePer(10.seconds,
              error(s"Unhandled exception when authorizing request to ${bundle.ns.namespace}.", e),
              "6akUfFfkz/V7GHPzacZDjYNJJlU=")
            handleHttpResponse(msg, writer, HandlerResult.resultToFutureResult(RestError.NamespaceUnavailable))
        }
    }
  }

  /**
   * MissingNamespace goes through the overridable handleMissingNamespace, and every other failure
   * is converted with RestError.apply.
   */
  override def handleError(msg: NamespaceRequest, err: VisibleOperationFailure, writer: PipelinedChannelWriter)
                          (implicit context: ExecutionContext): Unit = {
    msg.request.getMethod match {
      case HttpMethod.OPTIONS =>
        handleOptionsRequest(writer, msg.request)
      case _ => err match {
        case MissingNamespace =>
          handleHttpResponse(msg, writer, handleMissingNamespace(msg))
        case _                =>
          handleHttpResponse(msg, writer, HandlerResult.resultToFutureResult(RestError.apply(err)))
      }
    }
  }

  /**
   * Default answer for an unknown namespace. Subclasses may override it to produce a different
   * result.
   */
  def handleMissingNamespace(r: NamespaceRequest)(implicit context: ExecutionContext): Future[HandlerResult] = {
    HandlerResult.resultToFutureResult(RestError.NotFound)
  }

  override def handleWrongServer(msg: NamespaceRequest, err: WrongServerResult, writer: PipelinedChannelWriter)
                                (implicit context: ExecutionContext): Unit = {
    // Streaming is checked before the method, so a streaming-qualified request is redirected
    // rather than proxied or answered as OPTIONS.
    if (isStreaming(msg.request, msg.params)) {
      redirectStreaming(msg, writer, err.redirectHostname)
    } else {
      if (msg.request.getMethod == HttpMethod.OPTIONS) {
        handleOptionsRequest(writer, msg.request)
      } else {
        proxyProvider.proxy(msg, writer, err.proxyHostname)
      }
    }
  }

  private[this] def handleIncomingRequest(r: NamespaceRequest, bundle: NamespaceBundle)
                                         (implicit context: ExecutionContext): Future[HandlerResult] = {
    // The whole body is decoded as UTF-8 once, before dispatch.
    val content = r.request.content().toString(CharsetUtil.UTF_8)
    // Only exceptions thrown synchronously while building the future are caught here. A
    // ValidationException becomes BadRequest carrying its message, and anything else is logged and
    // becomes InternalError. Failures inside the returned future pass through to
    // handleHttpResponse.
    try {
      processRequest(r, content, bundle)
    } catch {
      case e: ValidationException =>
        trace(s"Caught validation exception on: " + r, e)
        HandlerResult.resultToFutureResult(RestError.BadRequest.withMessage(e.getMessage))
      case e: Throwable =>
        error(s"Some other error happened on: " + r, e)
        HandlerResult.resultToFutureResult(RestError.InternalError)
    }
  }

  private def processRequest(r: NamespaceRequest, content: String, bundle: NamespaceBundle)
                            (implicit context: ExecutionContext): Future[HandlerResult] = {
    // Because the value is lazy and && short-circuits, the path is validated only when
    // requireValidPath is true.
    lazy val validatedPath = validateFirebasePath(r.path)
    if (requireValidPath && validatedPath.isError) {
      validatedPath match {
        case com.firebase.util.result.Error(err) =>
          HandlerResult.resultToFutureResult(RestError.InvalidPath
            .withMessage(s"${RestError.InvalidPath.message}: " + err))
        // Guard for a result that reports isError but is not an Error; it surfaces as
        // InternalError via handleIncomingRequest.
        case _ => throw new AssertionError("path was left but didn't match an Error")
      }
    } else {
      val request = RequestData(r, bundle, content)
      // Three specific validation exceptions are mapped to precise errors here. Any other
      // exception escapes to handleIncomingRequest.
      val response = try {
        r.request.getMethod match {
          case HttpMethod.GET => handleGet(request)
          case HttpMethod.DELETE => handleDelete(request)
          case HttpMethod.PUT => handlePut(request)
          case HttpMethod.POST => handlePost(request)
          case HttpMethod.PATCH => handlePatch(request)
          case _ => HandlerResult.resultToFutureResult(RestError.MethodNotAllowed)
        }
      } catch {
        case _: InputValidationException => HandlerResult.resultToFutureResult(RestError.InvalidData)
        case _: MaximumDepthSizeException =>
          HandlerResult.resultToFutureResult(RestError.BadRequest
            .withMessage(com.firebase.util.validate.ErrorStrings.ERROR_MSG_PATH_DEPTH_EXCEEDS_MAXIMUM))
        case _: MaximumPathLengthException =>
          HandlerResult.resultToFutureResult(RestError.BadRequest
            .withMessage(com.firebase.util.validate.ErrorStrings.ERROR_MSG_PATH_LENGTH_EXCEEDS_MAXIMUM))
      }
      // Debug headers are added to the caught-exception results too, not only to handler results.
      addDebugInfo(request, response)
    }
  }

  private def addDebugInfo(req: RequestData, respFuture: Future[HandlerResult])
                          (implicit context: ExecutionContext): Future[HandlerResult] = {
    respFuture.map {
      // Because ++ is right-biased, a debug header replaces a same-named header set by the
      // handler. Other results, such as ShouldProxyRequest, pass through unchanged.
      case success: RestSuccess => success.copy(headers = success.headers ++ getDebugInfo(req))
      case e: RestError => e.copy(headers = e.headers ++ getDebugInfo(req))
      case other => other
    }
  }

  private def getDebugInfo(request: RequestData): Map[String, String] = {
    // At most one header is added, and a debug log wins over Connection: close even when
    // keep-alive is off. For example, the log "a\nb" becomes "a\n b" before truncation.
    if (request.debugTarget.nonEmpty) {
      // Logs can be multiline; continuation lines are indented to keep them in a single header value.
      val normalizedDebugInfo = request.debugTarget.getLog.replace("\n", "\n ")
      Map(CustomHeaders.X_FIREBASE_AUTH_DEBUG -> possiblyTruncateDebugHeader(normalizedDebugInfo))
    } else if (!request.keepAlive) {
      CONNECTION_CLOSE_MAP
    } else {
      Map.empty
    }
  }

  /**
   * Either an Accept header exactly equal to text/event-stream or sse=true qualifies, but only
   * over HTTP/1.1. An HTTP/1.0 request with sse=true is not streaming.
   */
  private def isStreaming(req: io.netty.handler.codec.http.HttpRequest, params: HttpRequestParameters): Boolean = {
    (req.headers().get("Accept") == "text/event-stream" || Option(params.get(STREAMING_PARAM)).contains("true")) &&
    req.getProtocolVersion == HttpVersion.HTTP_1_1
  }

  private def redirectStreaming(msg: NamespaceRequest, writer: PipelinedChannelWriter, target: QualifiedHostname): Unit = {
    val resp = streamingRedirectResponse(msg.namespace, target, msg.path, msg.params)
    writer.writeAndFinish(resp)
  }

  private def handleOptionsRequest(writer: PipelinedChannelWriter, m: FullHttpRequest): Unit = {
    // A literal "null" Origin is treated the same as an absent one.
    val origin = Option(m.headers().get("Origin")).filterNot(_ == "null")
    val requestHeaders = Option(m.headers().get("Access-Control-Request-Headers"))
    val res = new OptionsResponder(origin, requestHeaders)
    writer.writeAndFinish(res)
  }


  protected def handleHttpResponse(msg: NamespaceRequest,
                                   writer: PipelinedChannelWriter,
                                   future: Future[HandlerResult],
                                   bundle: Option[NamespaceBundle] = None)
                                  (implicit ctx: ExecutionContext): Future[Int] = {
    // Wraps encoding in the bundle's allocation measurement when a bundle was given; otherwise it
    // runs fn unmeasured.
    def measure(fn: => Int): Int = {
      bundle match {
        case Some(b) => b.stats.measureEncodingBytesAllocated(fn)
        case None    => fn
      }
    }

    // A proxied result yields 0, while a written result yields the Int from
    // handleRestHttpResponse. Writes are wrapped in Try, so an exception fails the returned future
    // instead of escaping the callback. A failed handler future is still passed on to be written
    // as a response.
    future.transform({
      case Success(r) => r match {
        case ShouldProxyRequest(toHostname) =>
          proxyProvider.proxy(msg, writer, toHostname)
          Success(0)
        case toWrite: RestHttpResult =>
          Try(measure(handleRestHttpResponse(msg, writer, Success(toWrite))))
      }
      case Failure(fail) =>
        Try(handleRestHttpResponse(msg, writer, Failure(fail)))
    })(ctx)
  }

  /**
   * Default verb handler. This and the other per-method handlers below all answer MethodNotAllowed
   * unless a subclass overrides them.
   */
  def handleGet(request: RequestData)(implicit context: ExecutionContext): Future[HandlerResult] = {
    HandlerResult.resultToFutureResult(RestError.MethodNotAllowed)
  }

  /**
   * Default streaming handler: it answers StreamingNotSupported and passes the bundle so the
   * encoding is measured.
   */
  def handleStreaming(msg: NamespaceRequest, writer: PipelinedChannelWriter, bundle: NamespaceBundle, claims: SecurityClaims)
                     (implicit context: ExecutionContext): Unit = {
    handleHttpResponse(msg, writer, HandlerResult.resultToFutureResult(RestError.StreamingNotSupported),
      bundle = Some(bundle))
  }

  def handleDelete(request: RequestData)(implicit context: ExecutionContext): Future[HandlerResult] = {
    HandlerResult.resultToFutureResult(RestError.MethodNotAllowed)
  }

  def handlePut(request: RequestData)(implicit context: ExecutionContext): Future[HandlerResult] = {
    HandlerResult.resultToFutureResult(RestError.MethodNotAllowed)
  }

  def handlePost(request: RequestData)(implicit context: ExecutionContext): Future[HandlerResult] = {
    HandlerResult.resultToFutureResult(RestError.MethodNotAllowed)
  }

  def handlePatch(request: RequestData)(implicit context: ExecutionContext): Future[HandlerResult] = {
    HandlerResult.resultToFutureResult(RestError.MethodNotAllowed)
  }

  /**
   * When overridden to true, processRequest rejects invalid paths with InvalidPath before
   * dispatching.
   */
  protected def requireValidPath: Boolean = false

  /**
   * No-op here.
   */
  override def forceWrite(msg: NamespaceRequest): Unit = {}

  protected def needDataPath: Boolean = false
}
