/*
 * Routes each decoded HTTP request on a channel to the handler that will serve it. Decoded
 * requests arrive in channelRead, which picks a handler for the request's kind. Namespace requests
 * are matched on suffix and first path segment against the lazily built HttpRouterHandlers set,
 * and other requests go to the shared handlers in the companion object. The request and handler
 * then go as a pair to a per-channel HttpRequestQueue, which is created in handlerAdded. Oversized
 * frames get a JSON 403 reply, and every other exception is passed further along the pipeline.
 */
package com.firebase.server.router

import com.firebase.core.namespace.NamespaceSystem
import com.firebase.core.security.{CloudResourceManagerClient, SecureTokenServiceClient}
import com.firebase.core.stats.GlobalStats
import com.firebase.server.http.HttpRequestParameters
import com.firebase.server.http.NotFoundHandler
import com.firebase.server.networking.constantBuffer
import com.firebase.server.realtime.RealtimeClientManager
import com.firebase.server.realtime.longpolling.LongPollConnectionSelector
import com.firebase.server.realtime.websocket.WebsocketTransitionHandler
import com.firebase.server.rest.ErrorHandler
import com.firebase.server.rest.ProxyProvider
import com.firebase.server.rest.RestDataHandler
import com.firebase.server.rest.RestDebugHandler
import com.firebase.server.rest.RestInspectJsonHandler
import com.firebase.server.rest.RestSettingsHandler
import com.firebase.server.rest.RestUploadHandler
import com.firebase.server.rest.messages.JsonResponder
import com.firebase.server.router.decoder.BadRequest
import com.firebase.server.router.decoder.IcoSuffix
import com.firebase.server.router.decoder.JsonSuffix
import com.firebase.server.router.decoder.LongPollSuffix
import com.firebase.server.router.decoder.NamespacePipelineRequest
import com.firebase.server.router.decoder.NamespaceRequest
import com.firebase.server.router.decoder.NoSuffix
import com.firebase.server.router.decoder.NonNamespaceRequest
import com.firebase.server.router.decoder.UnknownSuffix
import com.firebase.server.router.decoder.UploadSuffix
import com.firebase.server.router.decoder.WebsocketSuffix
import com.firebase.server.router.decoder.XmlSuffix
import com.firebase.server.staticfile.ForgeConfig
import com.firebase.server.staticfile.ForgeLoader
import com.firebase.server.staticfile.ForgeServerHandler
import com.firebase.server.staticfile.PipelinedStaticContentHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.handler.codec.TooLongFrameException
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.util.ReferenceCountUtil
import org.apache.commons.lang.exception.ExceptionUtils

import scala.annotation.switch

// TODO: Handlers should either extend from PipelinedChannelHandler or
// ChannelInboundHandlerAdapter
object HttpRouterHandlers {
    /**
     * These handlers live in an object, so every router and channel shares one instance of each,
     * built the first time the object is used.
     */
    val crossdomainPolicyHandler = PipelinedStaticContentHandler.fromUtf8Resource("/crossdomain.xml", "text/x-cross-domain-policy", "crossdomainPolicy")
    val faviconHandler = PipelinedStaticContentHandler.fromRawResource("/favicon.ico", "image/x-icon", "favicon")
    val notFoundHandler = new NotFoundHandler()
    val errorHandler = new ErrorHandler()
}

/**
 * One handler set built from config; subclasses override single handlers. The Forge content is
 * loaded once per handler set, on first use, not once per request.
 */
abstract class HttpRouterHandlers(nsSystem: NamespaceSystem,
                                  clientManager: RealtimeClientManager,
                                  forgeConfig: ForgeConfig,
                                  proxyProvider: ProxyProvider,
                                  crmClient: CloudResourceManagerClient,
                                  internalCrmClient: CloudResourceManagerClient,
                                  metastoreSts: SecureTokenServiceClient) {
    /**
     * Because sslForgeHandler returns this lazy val, every call on one handler set gets the same
     * Forge handler, and the config is read only on that first call.
     */
    private lazy val forgeHandler = ForgeServerHandler(ForgeLoader.loadFromConfig(forgeConfig), proxyProvider, forgeConfig.appManagerUrlRoot)
    def sslForgeHandler: NamespaceRequestHandler = forgeHandler
    /**
     * Keyed by the first path segment of a no-suffix namespace request. It is empty here, so
     * subclasses override it to claim path prefixes before the Forge fallback.
     */
    val auxillaryNoPrefixHandlers: Map[String, NamespaceRequestHandler] = Map.empty
    // The admin and metastore handlers are not part of this build, so subclasses supply them.
    def nsAdminHandler: NamespaceRequestHandler
    /**
     * Each lazy handler is built on first routing to it and then reused by every request that this
     * handler set routes.
     */
    lazy val nsDebugHandler: NamespaceRequestHandler = new RestDebugHandler(nsSystem, proxyProvider, internalCrmClient)
    def metastoreCurrentStatsHandler: NamespaceRequestHandler
    def metastorePropagationHandler: NamespaceRequestHandler
    def metastoreWipeoutHandler: NamespaceRequestHandler
    lazy val inspectionJsonHandler: NamespaceRequestHandler = new RestInspectJsonHandler(proxyProvider, crmClient)
    lazy val restSettingsHandler: NamespaceRequestHandler = new RestSettingsHandler(proxyProvider, crmClient)
    lazy val restDataHandler: RestDataHandler = new RestDataHandler(proxyProvider, crmClient)
    lazy val longPollSelectorHandler: NamespaceRequestHandler = new LongPollConnectionSelector(clientManager)
    lazy val fileUploadHandler: NamespaceRequestHandler = new RestUploadHandler(proxyProvider)
}

object HttpRouterHandler {
    /**
     * Each JSON path constant is compared with the first path segment of a request that has a JSON
     * suffix; the XML one is compared with the first segment of a non-namespace request with an
     * XML suffix.
     */
    object Constants {
        val JSON_PATH_SETTINGS = ".settings"
        val JSON_PATH_NSADMIN = ".nsadmin"
        val JSON_PATH_METASTORE_CURRENT_STATS = ".metastoreCurrentStats"
        val JSON_PATH_METASTORE_PROPAGATION = ".metastorePropagation"
        val JSON_PATH_METASTORE_WIPEOUT = ".metastoreWipeout"
        val JSON_PATH_DEBUG = ".debug"
        val JSON_PATH_INSPECT = ".inspect"

        val XML_PATH_CROSSDOMAIN = "crossdomain"

        /**
         * Built once as a constant buffer and written as the body of the 403 reply for frames that
         * are too long.
         */
        val MAXIMUM_EXCEEDED = constantBuffer(s"Payload exceeded maximum allowed size of ${268435456} bytes.")
    }
}

/**
  * Handle http requests by looking at the request data and then directing the request to the correct handler (e.g JSON,
  * polling, etc...)
  */
class HttpRouterHandler(handlers: HttpRouterHandlers,
                        clientManager: RealtimeClientManager) extends ChannelInboundHandlerAdapter with NettyLogging with Timing {

    /**
     * Set in handlerAdded, which Netty calls before any channelRead, so it is not null when
     * requests arrive. It is bound to the ctx of the channel this handler was added to.
     */
    private[this] var queue: HttpRequestQueue = _

    override def handlerAdded(ctx: ChannelHandlerContext) {
        queue = new HttpRequestQueue(ctx)
    }

    /**
     * Only the icon, XML and unknown suffixes have cases. An XML request is served only when its
     * first path segment is exactly "crossdomain", so an empty path gets the not-found handler.
     */
    private[this] def handlerForNonNsReq(req: NonNamespaceRequest): PipelinedChannelHandler[NonNamespaceRequest] = {
        (req.suffix: @switch) match {
            case IcoSuffix => HttpRouterHandlers.faviconHandler
            case XmlSuffix => req.path.headOption match {
                case Some(HttpRouterHandler.Constants.XML_PATH_CROSSDOMAIN) => HttpRouterHandlers.crossdomainPolicyHandler
                case _                                                      => HttpRouterHandlers.notFoundHandler
            }
            case UnknownSuffix =>
                debug(s"Unknown suffix in HttpRouterHandler; $req.")
                HttpRouterHandlers.notFoundHandler
        }
    }

    /**
     * Websocket requests get a fresh WebsocketTransitionHandler bound to this ctx. Every other
     * suffix returns a handler held by the handler set.
     */
    private[this] def handlerForNsReq(req: NamespaceRequest, ctx: ChannelHandlerContext) = (req.suffix: @switch) match {
        case LongPollSuffix  => handlers.longPollSelectorHandler
        case WebsocketSuffix => new WebsocketTransitionHandler(ctx, clientManager)
        // The first path segment picks an entry in auxillaryNoPrefixHandlers, and anything unmatched
        // goes to the default. The base map is empty, so there every no-suffix request reaches the
        // Forge handler.
        case NoSuffix => req.path.headOption.flatMap(handlers.auxillaryNoPrefixHandlers.get).getOrElse(handlers.sslForgeHandler)
        case JsonSuffix =>
            // Runs before the path is checked, so every JSON request, including plain data reads,
            // switches the channel to REST idle timing. Netty's replace needs a handler named
            // "idledetection" in the pipeline and throws otherwise.
            ctx.pipeline.replace("idledetection", "idledetection", IdleStateDetectionHandler.createForRest())
            // Only the first segment counts: a path of ".settings/x" goes to the settings handler.
            // A path such as "users/1", or an empty path, finds no constant and falls through to
            // restDataHandler.
            req.path.headOption match {
                case Some(HttpRouterHandler.Constants.JSON_PATH_SETTINGS)                  => handlers.restSettingsHandler
                case Some(HttpRouterHandler.Constants.JSON_PATH_NSADMIN)                   => handlers.nsAdminHandler
                case Some(HttpRouterHandler.Constants.JSON_PATH_DEBUG)                     => handlers.nsDebugHandler
                case Some(HttpRouterHandler.Constants.JSON_PATH_METASTORE_CURRENT_STATS)   => handlers.metastoreCurrentStatsHandler
                case Some(HttpRouterHandler.Constants.JSON_PATH_METASTORE_PROPAGATION)     => handlers.metastorePropagationHandler
                case Some(HttpRouterHandler.Constants.JSON_PATH_METASTORE_WIPEOUT)         => handlers.metastoreWipeoutHandler
                case Some(HttpRouterHandler.Constants.JSON_PATH_INSPECT)                   => handlers.inspectionJsonHandler
                case _                                                                     => handlers.restDataHandler
            }
        case UploadSuffix => handlers.fileUploadHandler
    }

    /**
     * Each read is timed under one fixed name and runs with the thread renamed for this ctx.
     */
    override def channelRead(ctx: ChannelHandlerContext, msg: AnyRef) {
        withTiming("HttpRouterHandler.channelRead") {
            withRenamedThread(ctx) {
                msg match {
                    case msg: NamespacePipelineRequest =>
                        val pair = msg match {
                            case nsReq: NamespaceRequest       => RequestPair(nsReq, handlerForNsReq(nsReq, ctx))
                            case nsReq: NonNamespaceRequest    => RequestPair(nsReq, handlerForNonNsReq(nsReq))
                            case badReq: BadRequest            => RequestPair(badReq, HttpRouterHandlers.errorHandler)
                        }
                        // The stats hit is counted under the chosen handler's statsName before the
                        // pair is queued, so it is counted even if handling fails later.
                        debug(s"Adding ${pair.handler.statsName}")
                        GlobalStats.logHttpEndpointHit(pair.handler.statsName)
                        // The queue, not this method, passes the request to its handler.
                        queue.handleRequest(ctx, pair)
                    // Anything that is not a decoded pipeline request is released here to drop its
                    // reference count, since no later handler sees it, and the channel is then
                    // closed.
                    case _ =>
                        error(s"Unknown message: ${msg.getClass}")
                        ReferenceCountUtil.release(msg)
                        ctx close()
                }
            }
        }
    }

    /**
     * Only frame-size errors are answered here, and the channel is not closed. Every other
     * exception goes to the next handler in the pipeline.
     */
    override def exceptionCaught(ctx: ChannelHandlerContext, e: Throwable): Unit = withRenamedThread(ctx) {
        try {
            e match {
                case _: TooLongFrameException =>
                    val maxSize = ServerChannelInitializer.MAX_CHUNK_SIZE
                    warn(s"Received frame exceeding maximum size ($maxSize)")
                    // The reply uses empty request parameters because the request never finished
                    // decoding.
                    val msg = new JsonResponder(HttpResponseStatus.FORBIDDEN, HttpRouterHandler.Constants.MAXIMUM_EXCEEDED, new HttpRequestParameters())
                    ctx.writeAndFlush(msg)
                case _ =>
                    ctx.fireExceptionCaught(e)
            }
        } catch {
            // Any failure while handling is logged and swallowed, not rethrown. The log keeps the
            // original exception's stack trace and passes the new failure as its cause.
            case ex: Throwable => warn(s"Failed while trying to handle exception: ${ExceptionUtils.getStackTrace(e)}", ex)
        }
    }
}
