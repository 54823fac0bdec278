package com.firebase.server.router

import com.firebase.core.namespace.annealing.AnnealingNamespaceSystem
import com.firebase.server.management.{ServerManagementDecoder, ServerManagementHandler}
import io.netty.channel.{Channel, ChannelInitializer}
import io.netty.handler.codec.http.{HttpObjectAggregator, HttpServerCodec}

/**
  * This is the Pipeline that hosts the Management Plane.  These are the features enabled on it:
  * 1. Idle State Detection for REST (no websockets)
  * 2. Exception Handling Cleanup
  * 3. Bandwidth accounting
  * 4. HTTP Server Codec is required to decode HttpRequests into HttpObjects
  *    Http Message Aggregation is used for simplicity
  * 5. Firebase Encoder
  * 6. Management Decoder
  */
class ManagementChannelInitializer(nsSystem: AnnealingNamespaceSystem) extends ChannelInitializer[Channel] {

  /**
   * One handler instance is shared by every channel this initializer sets up.
   */
  private[this] val handler = new ServerManagementHandler(nsSystem)

  override def initChannel(ch: Channel): Unit = {
    val pipeline = ch.pipeline()

    pipeline.addLast("idledetection", IdleStateDetectionHandler.createForRest())
    pipeline.addLast("bandwidth", ServerChannelInitializer.bandwidthAccountant)
    pipeline.addLast("http-codec", new HttpServerCodec)
    // 256 MiB, the largest request the aggregator will assemble into one message.
    pipeline.addLast("aggregator", new HttpObjectAggregator(ServerChannelInitializer.MAX_CHUNK_SIZE))
    pipeline.addLast("firebaseencoder", ServerChannelInitializer.fbEncoder)
    pipeline.addLast("decoder", new ServerManagementDecoder(handler))
    // Added last so that exceptions from every earlier handler reach it.
    pipeline.addLast("catchall", ServerChannelInitializer.exceptionCleanup)
  }

}
