/*
 * Builds the Netty pipeline for each accepted server channel from two sources: handlers and
 * counters that the companion object shares across the whole process, and per-server handlers from
 * a ServerChannelHandlers subclass. The companion registers its stats gauges over the channel
 * groups and type counters once, when it is first loaded. initChannel binds every handler to the
 * channel's own event loop through withGroup and adds them in a fixed order. Inbound handlers run
 * top to bottom and outbound handlers run bottom to top.
 */
package com.firebase.server.router

import java.util.concurrent.Executors

import com.firebase.core.namespace.NamespaceSystem
import com.firebase.core.security.{CloudResourceManagerClient, SecureTokenServiceClient}
import com.firebase.core.stats.GlobalStats
import com.firebase.server.realtime.RealtimeClientManager
import com.firebase.server.realtime.longpolling.LongPollConnectionManager
import com.firebase.server.response.{FirebaseEncoder, FirebaseHSTSEncoder}
import com.firebase.server.response.messages.CustomHttpResponder
import com.firebase.server.rest.ProxyProvider
import com.firebase.server.router.decoder.{DecodedHttpObjectAggregator, FirebaseDecoder}
import com.firebase.server.staticfile.ForgeConfig
import com.firebase.server.stats.{BandwidthHandler, ChannelCounterHandler, ChannelTypeCounterHandler, NamespaceBandwidthHandler}
import com.firebase.util.logging.Logging
import io.netty.channel._
import io.netty.channel.group.DefaultChannelGroup
import io.netty.handler.codec.MessageToMessageEncoder
import io.netty.handler.codec.http._
import io.netty.handler.stream.ChunkedWriteHandler

object ServerChannelInitializer extends Logging {

  type AddLast = (String, ChannelHandler) => ChannelPipeline
  type AddBefore = (String, String, ChannelHandler) => ChannelPipeline

  /**
   * Lets the block call addLast and addBefore without repeating the executor group; each handler
   * added this way runs its events on that group.
   */
  def withGroup(pipeline: ChannelPipeline, group: EventLoopGroup)(block: (AddLast, AddBefore) => ChannelPipeline): ChannelPipeline = {
    // partially apply the group to the pipeline's addLast and addBefore methods before passing to the block
    val addLast: AddLast = pipeline.addLast(group, _, _)
    val addBefore: AddBefore = pipeline.addBefore(group, _, _, _)
    block(addLast, addBefore)
  }

  val allChannelsGroup = new DefaultChannelGroup("all-netty-channels", null)
  val insecureChannelsGroup = new DefaultChannelGroup("insecure-netty-channels", null)
  val secureChannelsGroup = new DefaultChannelGroup("secure-netty-channels", null)

  val bandwidthAccountant = new BandwidthHandler(Executors.newScheduledThreadPool(1), 0L, 0L, 5000L)
  val channelTypeCounter = new ChannelTypeCounterHandler()

  val exceptionCleanup = new ChannelExceptionCleanup(false)

  val fbEncoder = new FirebaseEncoder()

  /**
   * Handler for encoding "Strict-Transport-Security" headers into the response.
   * A single instance is shared by all channels.
   */
  val hstsEncoder = new FirebaseHSTSEncoder()

  /*
     * Stats
    */

  // Add server channel count metrics
  GlobalStats.addChannelCountGauge("all", allChannelsGroup.size())
  GlobalStats.addChannelCountGauge("insecure", insecureChannelsGroup.size())
  GlobalStats.addChannelCountGauge("secure", secureChannelsGroup.size())
  GlobalStats.addChannelCountGauge("ws", channelTypeCounter.wsChannelsCount)
  GlobalStats.addChannelCountGauge("connection-keep-alive", channelTypeCounter.keepAliveChannelsCount)
  GlobalStats.addChannelCountGauge("connection-close", channelTypeCounter.closeChannelsCount)
  // Counts channels that channelTypeCounter has not classified as websocket, keep-alive or close;
  // for example, 10 channels with 3 ws, 4 keep-alive and 2 close gives 1.
  GlobalStats.addChannelCountGauge("unknown",
    allChannelsGroup.size() - (
      channelTypeCounter.wsChannelsCount + channelTypeCounter.keepAliveChannelsCount + channelTypeCounter.closeChannelsCount))

  // Add metrics to track number of logical firebase connections (websockets and long
  // polls); raw http keep-alive connections do not count.
  GlobalStats.addConcurrentConnectionsGauge(channelTypeCounter.wsChannelsCount + LongPollConnectionManager.size())

  /**
   * Largest aggregated request body in bytes, passed to HttpObjectAggregator: 268435456 is 2^28,
   * or 256 MiB.
   */
  final val MAX_CHUNK_SIZE = 268435456
}

/**
 * Subclasses supply the router handler set and the decoder built from these parameters.
 */
abstract class ServerChannelHandlers( nsSystem: NamespaceSystem,
                                      clientManager: RealtimeClientManager,
                                      forgeConfig: ForgeConfig,
                                      proxyProvider: ProxyProvider,
                                      crmClient: CloudResourceManagerClient,
                                      internalCrmClient: CloudResourceManagerClient,
                                      forgeSuffixes: Set[String],
                                      metastoreSts: SecureTokenServiceClient,
                                      overloadModeMaxPendingTasks: Option[Long],
                                      validHostnames: Set[String] ) {

  import ServerChannelInitializer._

  /**
   * Route table handed to each new HttpRouterHandler; it is abstract so that subclasses choose the
   * routes.
   */
  protected val restHandlers: HttpRouterHandlers

  val fbDecoder: FirebaseDecoder

  /**
   * Registers channels only in the all and secure groups, never in the insecure one.
   */
  private[router] val channelCounter = new ChannelCounterHandler(allChannelsGroup :: secureChannelsGroup :: Nil)

  /**
   * A negative pending-task limit is dropped to None, so Some(-1) becomes None while Some(0) is
   * kept.
   */
  private[router] val overloadModeDetector = new OverloadModeHandler(overloadModeMaxPendingTasks.filter(_ >= 0))

  private[router] val fbEncoder: MessageToMessageEncoder[CustomHttpResponder] = ServerChannelInitializer.fbEncoder

  /**
   * A def, so every channel gets a fresh router, unlike the shared vals above.
   */
  private[router] def newRouterHandler: HttpRouterHandler = new HttpRouterHandler(restHandlers, clientManager)
}

class ServerChannelInitializer( handlers: ServerChannelHandlers )
  extends ChannelInitializer[Channel] {

  import ServerChannelInitializer._

  /**
   * The overloadModeDetector, channelCounter, bandwidth, fbDecoder, type-counter, encoder and
   * cleanup instances are the same objects in every channel's pipeline; only the handlers built
   * with new or create() here are made per channel.
   */
  override protected def initChannel(ch: Channel): Unit = withGroup(ch.pipeline(), ch.eventLoop())( (addLast, _) => {
    // Added first, so it sees inbound events before any decoder runs.
    addLast("overloadModeDetector", handlers.overloadModeDetector)
    addLast("idledetection", IdleStateDetectionHandler.create())
    addLast("channelCounter", handlers.channelCounter)

    // counters
    addLast("bandwidth", bandwidthAccountant)
    addLast("namespacebandwidth", new NamespaceBandwidthHandler())

    // outbound
    addLast("encoder", new HttpResponseEncoder())
    addLast("chunkedWriter", new ChunkedWriteHandler())

    // inbound
    addLast("decoder", new HttpRequestDecoder())
    addLast("firebasedecoder", handlers.fbDecoder)
    // Joins the decoded head and body chunks into one full request before the router sees it, and
    // rejects bodies above MAX_CHUNK_SIZE.
    addLast("aggregator", new HttpObjectAggregator(MAX_CHUNK_SIZE))
    addLast("decodedaggregator", new DecodedHttpObjectAggregator())

    // more counters after decoding and aggregating
    addLast("channelTypeCounter", channelTypeCounter)

    // outbound
    addLast("firebaseencoder", handlers.fbEncoder)

    // inbound
    addLast("chooser", handlers.newRouterHandler)
    // Last in the pipeline, so exceptions and events that no earlier handler consumed end here.
    addLast("catchall", exceptionCleanup)
  })
}
