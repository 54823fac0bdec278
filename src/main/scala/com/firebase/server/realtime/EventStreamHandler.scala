package com.firebase.server.realtime

import com.fasterxml.jackson.databind.JsonMappingException
import com.firebase.core.NamespaceBundle
import com.firebase.core.namespace.client._
import com.firebase.core.namespace.{IndexNotDefined, Listen, ListenHash, OperationResponseData, OperationResult, TaggedListen, UnTaggedListen, WireProtocolEnvelope}
import com.firebase.core.namespace.view.{SingleViewSpec, ViewSpec}
import com.firebase.core.security.SecurityClaims
import com.firebase.core.stats.NamespaceStats
import com.firebase.core.util.ClientInfo
import com.firebase.server.http.{HttpErrorEncoder, HttpRequestParameters}
import com.firebase.server.protocol.{DataClient, VisibleOperationFailureException, WrongServerException}
import com.firebase.server.rest.{billingHeaders, streamingRedirectResponse}
import com.firebase.util.collections.path.{Path, PathHelpers}
import com.firebase.util.data.{MergeRenderable, PriorityIndex, PutRenderable, Query, RangeRenderable, RenderableSnapshot}
import com.firebase.util.encoding.json.JSONEncoder
import com.firebase.util.encoding.snapshot.SnapshotWriter
import com.firebase.util.misc.Protocol
import com.firebase.util.misc.StringHelpers.possiblyTruncate1k
import com.firebase.util.validate.{MaximumPayloadSizeException, ValidateLimits}
import io.netty.channel.ChannelFutureListener.CLOSE
import io.netty.channel.ChannelHandlerContext
import scala.concurrent.ExecutionContext
import scala.util.{Failure, Success}

object EventStreamHandler {
  /**
   * Event type for an event stream item when our data is completely replaced.
   */
  val PUSH = "put"

  /**
   * Event type for an event stream which represents a multi-path update to our data
   */
  val MERGE = "patch"

  val STRING = "string"

  // Default JSONEncoder for event stream payloads.
  val ENCODER = JSONEncoder(SnapshotWriter.REST_EXPORT_FEATURES,
                            caching = true,
                            maxSize = ValidateLimits.maxEncodingSize)

  /**
   * Our listens always requests are identified by a compile-time-constant requestNumber
   * since we only support one stream per channel.
   */
  val AUTH_REQ_NUM = 1

  val LIST_REQ_NUM = 2
}
import EventStreamHandler._

case class EventStreamPush(path: String, data: RenderableSnapshot)
case class EventStreamMerge(path: String, data: RenderableSnapshot)

/**
 *
 * @param bundle The [[NamespaceBundle]] from which we'll fetch our event data
 * @param remoteClientInfo The address of the client that initially requested this stream. We use this
 *                         to associate the [[DataClient]] that will receive these events with
 *                         the original request that initiated this stream.
 * @param path The path to which our event listener will be attached. This also controls which path
 *             prefix of the event will be stripped off. This behavior allows clients to issue a
 *             stream request for a sub-path of their data.
 * @param query If the stream request specified a [[Query]] object, it is provided here.
 * @param origin The "Origin" header from the request, so it can be validated and echoed back as 
 *               "Access-Control-Allow-Origin" headers.
 */
class EventStreamHandler(bundle: NamespaceBundle,
                         claims: SecurityClaims,
                         remoteClientInfo: ClientInfo,
                         path: Path,
                         query: Option[Query[_]],
                         origin: Option[String],
                         params: HttpRequestParameters,
                         encoder: JSONEncoder = EventStreamHandler.ENCODER)(implicit val executionContext: ExecutionContext) extends RestStreamHandler(bundle, remoteClientInfo, origin, params) {

  /**
   * Number of leading path segments that onDataUpdate strips, so event paths are relative to the
   * listened path.
   */
  private[this] val listenDepth = path.size

  private[this] val protocol = Protocol.EventStreaming

  /**
   * The listener must exist before the DataClient is created, because messages may be delivered to
   * it as soon as the connection is made.
   */
  override protected def init(ctx: ChannelHandlerContext): Unit = withRenamedThread(ctx) {
    // Create our listener. We'll parse OperationResponses from the namespace and translate them into
    // REST event stream messages
    val listener = new EventListener(ctx)

    // Establish our connection with the DataClient. First listen to hear of our success/failure
    // in connecting to the server, which dictates whether we need to send the HTTP headers or not.
    DataClient(listener, bundle, isForgeReferrer = false)(executionContext, protocol).onComplete {
      case Success(dc) =>
        // Nothing is sent to the DataClient, not even auth, unless setOnDisconnect returns true.
        if (setOnDisconnect(ctx, getOnDisconnect(dc, bundle.stats))) {
          // If they've provided an auth token, let's attempt to authenticate them. Otherwise we just won't
          // issue an operation at all.
          if (claims.nonEmpty) {
            // This is the very first operation against the DataClient, so there should be no other
            // auth requests.
            dc.handleNamespaceOperation(AuthOperation(AUTH_REQ_NUM, claims, protocol))
          }

          // We initially support only:
          //  * listen()
          //  * listen(queryParams)
          // ... so create the `listenSpec` accordingly and bootstrap our DataClient.
          val resolvedQuery = query.getOrElse(Query(PriorityIndex))
          // A missing query falls back to the priority-index query. Only a non-default query needs
          // the tagged listen with a SingleViewSpec; a default one listens on the plain ViewSpec.
          val listenSpec = if (resolvedQuery.isDefault)
            UnTaggedListen(ViewSpec(path))
          else
            TaggedListen(0, SingleViewSpec(path, resolvedQuery))

          val op = Listen(listenSpec, ListenHash.NONE)
          dc.handleNamespaceOperation(NamespaceOperation(LIST_REQ_NUM,
                                                         WireProtocolEnvelope(op,
                                                                              protocol)))
        }
      // The channel is closed after the redirect is flushed, so the client must reconnect to the
      // new owner.
      case Failure(ex: WrongServerException) =>
        // We were unable to connect to a namespace on this server, attempt to redirect client to the
        // appropriate server.
        val resp = streamingRedirectResponse(bundle, ex.newOwner, path, params)
        ctx.writeAndFlush(resp.response).addListener(CLOSE)
      case Failure(ex: VisibleOperationFailureException) =>
        // This should never happen but just in case.
        val resp = HttpErrorEncoder.renderError(ex.failure, None, billingHeaders(bundle))
        ctx.writeAndFlush(resp.response).addListener(CLOSE)
      case Failure(ex) =>
        // This should never happen but just in case.
        write500(ctx, ex)
    }
  }

  private[this] def getOnDisconnect(dataClient: DataClient, stats: NamespaceStats): () => Unit = {
    () => dataClient.onConnectionClosed(protocol)
  }

  private class EventListener(ctx: ChannelHandlerContext) extends RestStreamListener[OutboundDataMessage](ctx, origin, bundle) {

    /**
     * Ties this listener to the client that opened the stream rather than to the channel itself.
     */
    override def clientInfo: ClientInfo = remoteClientInfo

    override def send(msg: OutboundDataMessage): Unit = withRenamedThread(ctx) {
      msg match {
        case NumberedCommandResult(reqNum, result) => handleCommandResult(reqNum, result)
        case DataUpdate(path, data, _)             => onDataUpdate(path, data)
        case RulesDebug(data)                      => onRulesDebugPacket(data)
        case ListenRevoked(_)                      => onListenRevoked()
        // Raw strings from the namespace are JSON-encoded and sent as the "string" event type.
        case DataString(string)                    => queueSendEvent(STRING, encodeString(string))
        case AuthRevoked                           => onAuthRevoked()
      }
    }

    /**
     * Command results are handled inside inEventLoop, so writes and the headers flag are updated
     * from the channel's event loop.
     */
    private[this] def handleCommandResult(reqNum: Long, result: CommandResult): Unit = inEventLoop {
      (result, reqNum) match {
        // On the listen request, a no-index warning counts as a terminal error, not a success.
        // IndexNotDefined takes its index from the request's query, or from Query.DEFAULT when
        // none was given. The error response is written and the channel closed.
        case (CommandSuccess(OperationResponseData.NO_INDEX_WARNING), LIST_REQ_NUM) =>
          // special handling for LIST_REQ_NUM and rest
           val failure = IndexNotDefined(path, query.getOrElse(Query.DEFAULT).index)
           val resp = HttpErrorEncoder.renderError(failure, None, billingHeaders(bundle))
           ctx.writeAndFlush(resp.response).addListener(CLOSE)
        // Headers are marked sent only once the listen succeeds, so an earlier failure can still
        // be sent as a plain HTTP error response.
        case (CommandSuccess(_), LIST_REQ_NUM) =>
          setHeadersSent()
        case (CommandSuccess(_), _) =>
          // Results for other request numbers are ignored.
        case (CommandFailure(failure), _) =>
          // We only have one active stream per channel, all errors will be terminal.
          assert(!headersSent, "We only send the headers after we get all of our responses from the NamespaceActor")
          val resp = HttpErrorEncoder.renderError(failure, None, billingHeaders(bundle))
          ctx.writeAndFlush(resp.response).addListener(CLOSE)
      }
    }

    private[this] def onAuthRevoked(): Unit = {
      // Unlike a cancel event, this event does not request a close, so the stream stays open after
      // it is queued.
      queueSendEvent("auth_revoked", encodeString("credential is no longer valid"))
    }

    private[this] def onListenRevoked(): Unit = {
      // A revoked listen is reported to the client as a cancel event with the permission-denied
      // reason, which also closes the stream.
      sendCancelEvent(OperationResult.PERMISSION_DENIED.reason)
    }

    private[this] def sendCancelEvent(message: String): Unit = {
      // When we send the cancel event, ensure that Netty closes the channel when the write complete
      queueSendEvent("cancel", encodeString(message), closeAfter = true)
    }

    private[this] def onDataUpdate(path: Path, data: RenderableSnapshot): Unit = {
      bundle.stats.logDataUpdate()
      bundle.stats.logRestStreamDataUpdate()

      // Event paths are relative to the listened path.
      // Ex: "event\ndata: {"path":"/foo","data":"bar"}\n\n"
      val pathString = path.drop(listenDepth).toPathString

      data match {
        case pr: PutRenderable   => queueDataUpdate(PUSH, EventStreamPush(s"/$pathString", pr))
        case mr: MergeRenderable => queueDataUpdate(MERGE, EventStreamPush(s"/$pathString", mr))
        case _: RangeRenderable  =>
          // We don't support range merges, so this should never happen.
          error(() =>  s"Namespace: ${bundle.ns}, Received unsupported RangeRenderable in DataUpdate")
          // We abort the connection here since our stream abstraction doesn't support out-of-band errors.
          ctx.close()
      }
    }

    private[this] def queueDataUpdate(event: String, message: EventStreamPush): Unit = {
      encoder.renderTo(message)(renderable) match {
        case Success(encoded)                                                        =>
          queueSendEvent(event, encoded)
        // A size overflow can arrive either wrapped as the cause of a Jackson mapping exception or
        // bare. Both end the stream with a cancel event carrying the size message.
        case Failure(e: JsonMappingException) if e.getCause == MaximumPayloadSizeException =>
          // Notify clients of failure due to exceeding maximum message size
          sendCancelEvent(MaximumPayloadSizeException.getMessage)
        case Failure(MaximumPayloadSizeException)                                    =>
          sendCancelEvent(MaximumPayloadSizeException.getMessage)
        case Failure(t)                                                              =>
          // Shouldn't happen, just to be safe
          error(() => s"Namespace: ${bundle.ns}, Failed to render msg: ${possiblyTruncate1k(message.toString)}", t)
          // Any other render failure still ends the stream, so the client never silently misses an
          // update.
          sendCancelEvent("Unknown error")
      }
    }

    private[this] def onRulesDebugPacket(data: Map[String, String]): Unit = {
      encoder.renderTo(data)(renderable) match {
        case Success(encoded) =>
          queueSendEvent("rules_debug", encoded)
        // A rules debug packet that fails to render is only logged. No event is sent and the
        // stream stays open.
        case _                            =>
          error(() => s"Namespace ${bundle.ns}, Failed to render rules debug: ${possiblyTruncate1k(data.toString)}")
      }
    }

  }
}
