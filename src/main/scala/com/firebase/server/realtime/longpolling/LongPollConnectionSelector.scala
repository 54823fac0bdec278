/*
 * Sorts long-poll HTTP requests for a namespace into three paths by query parameter. A start
 * parameter asks the client manager for a realtime client and wraps it in a new long-poll
 * connection. A disconnect-frame parameter is answered with an HTML page built from the poll id
 * and password. Any other request goes to the existing connection that matches its id, password
 * and remote address. Failures, wrong-server results and unmatched connections all finish the
 * request with a sessionless error response that carries the parsed callback id. The release and
 * abort hooks find the same matched connection to release or clear its held poll.
 */
package com.firebase.server.realtime.longpolling

import com.firebase.core.NamespaceBundle
import com.firebase.core.namespace.{VisibleOperationFailure, WrongServerResult}
import com.firebase.core.namespace.cluster.Local
import com.firebase.core.util.RandGen
import com.firebase.server.http.HttpErrorEncoder
import com.firebase.server.protocol.{ConnectionMessage, Reset, Shutdown}
import com.firebase.server.realtime.RealtimeClientManager
import com.firebase.server.realtime.logging.DiagnosticLogger
import com.firebase.server.realtime.longpolling.LongPollConnectionManager.Constants._
import com.firebase.server.realtime.longpolling.messages.DisconnectFrameResponder
import com.firebase.server.rest
import com.firebase.server.router.decoder.NamespaceRequest
import com.firebase.server.router.{NamespaceRequestHandler, PipelinedChannelWriter}
import com.firebase.util.encoding.Ints
import com.firebase.util.logging.Logging

import scala.concurrent.ExecutionContext

class LongPollConnectionSelector(clientManager: RealtimeClientManager)
  extends NamespaceRequestHandler
    with Logging {

  override val statsName: String = "longpoll"
  override val releasable = true

  override def handleLocalRequest(m: NamespaceRequest, local: Local, bundle: NamespaceBundle, writer: PipelinedChannelWriter)
                                 (implicit context: ExecutionContext): Unit = {
    DiagnosticLogger.withLogger(m.namespace, m.clientInfo.remoteAddress) {
      DiagnosticLogger.log(m)

      // Start is checked first, so a request that carries both the start and disconnect-frame
      // parameters opens a new connection.
      if (Option(m.params.get(LONGPOLL_START_PARAM)).isDefined) {
        val callbackId = getCallbackId(m.params)

        clientManager.getClient(m, bundle) { rtClient =>
          LongPollConnectionManager.createLongPollConnection(callbackId, writer, rtClient)
        }.onError(sendErrorMsg(_, writer, m))
      } else if (Option(m.params.get(DISCONN_FRAME_REQUEST_PARAM)).isDefined) {
        val responder = pollCredentials(m) match {
          case Some((id, password)) =>
            DisconnectFrameResponder(id, password)
          case _ =>
            // A missing, non-numeric or unsafe id or password gets a 400 instead of a page that
            // would embed those values in its script.
            HttpErrorEncoder.render400(headers = rest.billingHeaders(bundle))
        }
        writer.writeAndFinish(responder)
      } else {
        existingLpConnection(m) match {
          case Some(conn) =>
            conn.messageReceived(writer, m)
          case _ =>
            DiagnosticLogger.log("Specified Long-poll id/pass does not exist or is invalid.")
            // An unknown or mismatched id and password is answered with a Reset naming this host
            // rather than with an HTTP error status.
            sendErrorMsg(Reset(clientManager.localHostname), writer, m)
        }
      }
    }
  }

  /**
   * An absent, non-numeric or negative callback id becomes None; for example, "7" gives Some(7)
   * and "-3" gives None.
   */
  private[this] def getCallbackId(params: com.firebase.server.http.HttpRequestParameters): Option[Integer] = {
    for {
      idString <- Option(params.get(LONGPOLL_CALLBACK_ID_PARAM))
      intId <- Ints.tryParseBase10(idString) if intId >= 0
    } yield intId
  }

  /**
   * Always finishes the request. The callback id is parsed again from the request, so the error
   * carries the callback the client sent, or none.
   */
  private def sendErrorMsg(msg: ConnectionMessage, writer: PipelinedChannelWriter, m: NamespaceRequest) {
    val callbackId = getCallbackId(m.params)
    val responder = BrowserPollingConnection.encodeSessionlessErrorResponder(msg, callbackId, m.namespace)
    writer.writeAndFinish(responder)
  }

  override def handleError(msg: NamespaceRequest, err: VisibleOperationFailure, writer: PipelinedChannelWriter)
                          (implicit context: ExecutionContext): Unit = {
    sendErrorMsg(Shutdown(err.reason), writer, msg)
  }

  override def handleWrongServer(msg: NamespaceRequest, err: WrongServerResult, writer: PipelinedChannelWriter)
                                (implicit context: ExecutionContext): Unit = {
    sendErrorMsg(Reset(err.redirectHostname), writer, msg)
  }

  override def forceWrite(msg: NamespaceRequest): Unit = {
    existingLpConnection(msg) match {
      case Some(conn) => conn.releasePoll()
      case None       => error("Blocked long poll with no connection found")
    }
  }

  override def abort(msg: NamespaceRequest): Unit = {
    existingLpConnection(msg) match {
      case Some(conn) => conn.clearPoll()
      case None       => warn("Aborting blocked long poll with no connection found")
    }
  }

  /**
   * The id must parse as base 10 and the password must pass RandGen.isSafeString; if either check
   * fails the result is None. The parsed id is widened to Long.
   */
  private[this] def pollCredentials(m: NamespaceRequest): Option[(Long, String)] = {
    for {
      idString <- Option(m.params.get(LONGPOLL_ID_PARAM))
      idInt <- Ints.tryParseBase10(idString)
      passwordString <- Option(m.params.get(LONGPOLL_PW_PARAM))
      if RandGen.isSafeString(passwordString)
    } yield (idInt.toLong, passwordString)
  }

  /**
   * Returns None when the credentials fail to parse; otherwise returns whatever the manager's
   * lookup gives for the id, password and remote address.
   */
  private def existingLpConnection(m: NamespaceRequest): Option[PollingTransport] = {
    pollCredentials(m).flatMap { case (id, password) =>
      LongPollConnectionManager.getLongPollConnection(id, password, m.clientInfo.remoteAddress)
    }
  }

}
