/*
 * Handles file uploads sent as multipart POST bodies over REST: the first body part must be a
 * file, which is read as UTF-8 text, parsed into a snapshot for the request path and queued as a
 * Put on the namespace's queue. handleLocalRequest drives the flow and releases the decoder once
 * the text is read. handlePut checks the caller's claims, builds the write envelope and returns
 * the queue's future. The future's outcome becomes a success response, a proxy to another host, or
 * an HTTP error.
 */
package com.firebase.server.rest

import com.firebase.core.NamespaceBundle
import com.firebase.core.namespace._
import com.firebase.core.namespace.cluster.Local
import com.firebase.core.namespace.rules.engine.NoOpDebugTarget
import com.firebase.core.security.CloudResourceManagerPermissionDenied
import com.firebase.core.stats.GlobalStats
import com.firebase.server.http.HttpErrorEncoder
import com.firebase.server.protocol.RestSnapshotParser
import com.firebase.server.rest.messages.UploadSuccessResponder
import com.firebase.server.router.decoder.NamespaceRequest
import com.firebase.server.router.{NamespaceRequestHandler, PipelinedChannelWriter}
import com.firebase.util.collections.path.validateFirebasePath
import com.firebase.util.logging.Logging
import com.firebase.util.misc.Protocol
import com.firebase.util.rest.RestQueryHelper
import com.firebase.util.result._
import io.netty.handler.codec.http.HttpMethod.POST
import io.netty.handler.codec.http.multipart.{DefaultHttpDataFactory, FileUpload, HttpPostRequestDecoder}
import io.netty.handler.codec.http.HttpRequest
import io.netty.util.CharsetUtil.UTF_8

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

class RestUploadHandler(proxyProvider: ProxyProvider) extends NamespaceRequestHandler with Logging {
  override val statsName = "fileUpload"

  /**
   * Any method other than POST fails with InvalidOperation, so no decoder is built. The data
   * factory is created with disk use off, so parts are kept in memory.
   */
  private def getDecoder(req: HttpRequest): Result[VisibleOperationFailure, HttpPostRequestDecoder] =
    if (POST == req.getMethod) {
      Value(new HttpPostRequestDecoder(new DefaultHttpDataFactory(false), req))
    } else {
      Error(InvalidOperation("POST request required"))
    }

  /**
   * Only the first part returned by next() is examined. A plain form attribute in that position
   * gets the same error as a body that is not multipart.
   */
  private def getFileUpload(decoder: HttpPostRequestDecoder): Result[VisibleOperationFailure, FileUpload] =
    if (!decoder.isMultipart) Error(InvalidParameters("Missing multipart file upload"))
    else decoder.next() match {
      case upload: FileUpload => Value(upload)
      case _ => Error(InvalidParameters("Missing multipart file upload"))
    }

  /**
   * Adds the namespace's billing headers to the error response, which handleError cannot do
   * because it has no bundle.
   */
  private def handleFailure(bundle: NamespaceBundle, origin: Option[String], failure: VisibleOperationFailure, writer: PipelinedChannelWriter): Unit = {
    writer.writeAndFinish(HttpErrorEncoder.renderError(failure, origin, billingHeaders(bundle)))
  }

  override def handleLocalRequest(msg: NamespaceRequest, local: Local, bundle: NamespaceBundle, writer: PipelinedChannelWriter)(implicit context: ExecutionContext): Unit = {
    val decoderResult = getDecoder(msg.request)
    // The for-comprehension stops at the first Error. handlePut runs inside the try, so the
    // content is read into a String before the finally block destroys the decoder.
    val result = try for {
      decoder <- decoderResult
      fileUpload <- getFileUpload(decoder)
      f <- Value(handlePut(fileUpload.getString(UTF_8), msg, bundle))
    } yield f finally {
      // The upload content has already been read into a String, so the decoder's buffers can be released now.
      decoderResult match {
        case Value(decoder) => decoder.destroy()
        case _ => ()
      }
    }

    result match {
      case Error(failure: VisibleOperationFailure) =>
        handleFailure(bundle, msg.origin, failure, writer)
      case Value(f) =>
        // The callback runs on the implicit ExecutionContext, and each branch finishes the writer
        // exactly once.
        f.onComplete {
          case Success(opSuccess: OperationSuccess) =>
            writer.writeAndFinish(new UploadSuccessResponder(msg.origin))
          // The write belongs to another server, so the original request is forwarded to the
          // hostname given in the result.
          case Success(w: WrongServerResult) =>
            proxyProvider.proxy(msg, writer, w.proxyHostname)
          case Success(f: VisibleOperationFailure) =>
            handleFailure(bundle, msg.origin, f, writer)
          // A failed future is logged and answered with a generic 500, without revealing its cause
          // to the client.
          case Failure(t: Throwable) =>
            error("An error occurred during file upload", t)
            writer.writeAndFinish(HttpErrorEncoder.render500(origin = msg.origin))
        }
    }
  }

  def handlePut(content: String, r: NamespaceRequest, bundle: NamespaceBundle)(implicit context: ExecutionContext): Future[VisibleOperationResult] = {
    // Claims are checked before the body is inspected, so an authorization failure returns early.
    r.clientInfo.originalClaims match {
      case Success(claims) =>
        // Content that begins with a byte-order mark is rejected before any parsing.
        if (content.startsWith("\uFEFF")) {
          Future.successful(InvalidParameters("Invalid data; BOM files are not supported."))
        } else {
          // The steps run in order (path, then write options, then snapshot) and stop at the first
          // failure, and each error becomes InvalidParameters. The validated path is used only for
          // parsing, while the Put keeps the raw r.path.
          val envelope: Result[VisibleOperationFailure, DataRequestEnvelope] = for {
            path <- validateFirebasePath(r.path).errorMap(errorReason => InvalidParameters(errorReason))
            writeOptions <- RestQueryHelper.parseWriteOptions(r.params, r.clientInfo.credentials).errorMap(InvalidParameters(_))
            snap <- RestSnapshotParser.parseToSnapshot(content, path, bundle.stats).errorMap(error => InvalidParameters(error.getMessage))
          } yield DataRequestEnvelope(Put(r.path, snap, writeOptions), NoOpDebugTarget, r.isExportRequest, r.clientInfo,
            r.metadata, Protocol.RestHttp)

          envelope match {
            case Error(env) => Future.successful(env)
            // The upload is counted only after the envelope has been built, just before it is
            // sent.
            case Value(env) => bundle.stats.logFileUpload()
              bundle.queue.send(env)
          }
        }
      case Failure(CloudResourceManagerPermissionDenied) => Future.successful(OperationResult.PERMISSION_DENIED)
      case Failure(e) =>
        // The log call is rate-limited to once per ten seconds under a fixed key, and the client
        // receives UNAVAILABLE_WITH_DELAY.
        GlobalStats.doOncePer(10.seconds, error("Unhandled exception when authorizing request to " + bundle.ns.namespace + ", respond 503 with delay", e), "evjxnbGC5ntcM/lNsqQgNVtr8w4=")
        Future.successful(OperationResult.UNAVAILABLE_WITH_DELAY)
    }
  }

  override def handleError(msg: NamespaceRequest, err: VisibleOperationFailure, writer: PipelinedChannelWriter)(implicit context: ExecutionContext): Unit = {
    // Errors raised before a bundle exists are rendered with no extra headers.
    writer.writeAndFinish(HttpErrorEncoder.renderError(err, msg.origin, Map.empty[String, String]))
  }

  override def handleWrongServer(msg: NamespaceRequest, err: WrongServerResult, writer: PipelinedChannelWriter)(implicit context: ExecutionContext): Unit = {
    proxyProvider.proxy(msg, writer, err.proxyHostname)
  }
}
