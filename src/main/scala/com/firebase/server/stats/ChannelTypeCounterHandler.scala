/*
 * On a channel's first decoded request, puts the channel into one of three groups (websocket,
 * keep-alive or close), removes itself and passes the request on; the count methods report each
 * group's size.
 */
package com.firebase.server.stats

import com.firebase.server.router.decoder._
import io.netty.channel.ChannelHandler.Sharable
import io.netty.channel.group.{ChannelGroup, DefaultChannelGroup}
import io.netty.channel.{ChannelHandlerContext, SimpleChannelInboundHandler}

@Sharable
class ChannelTypeCounterHandler extends SimpleChannelInboundHandler[DecodedRequest] {

  /**
   * Netty channel groups drop a channel once it closes, so the sizes track open channels only.
   */
  private val wsChannels: ChannelGroup = new DefaultChannelGroup("ws_channels", null)
  private val keepAliveChannels: ChannelGroup = new DefaultChannelGroup("keepAlive_channels", null)
  private val closeChannels: ChannelGroup = new DefaultChannelGroup("close_channels", null)

  def wsChannelsCount: Int = wsChannels.size()
  def keepAliveChannelsCount: Int = keepAliveChannels.size()
  def closeChannelsCount: Int = closeChannels.size()

  override protected def channelRead0(ctx: ChannelHandlerContext, m: DecodedRequest): Unit = {
    val pipeline = ctx.pipeline()
    val channelGroup = m match {
      // Only namespace requests with the websocket suffix count as websocket; any other request is
      // grouped by keepAlive, so a non-keep-alive namespace request lands in closeChannels.
      case rN: NamespaceRequest => rN.suffix match {
        case WebsocketSuffix => wsChannels
        case _ => if (m.keepAlive) keepAliveChannels else closeChannels
      }
      case _ => if (m.keepAlive) keepAliveChannels else closeChannels
    }
    channelGroup.add(ctx.channel())
    // Removing the handler before firing means later requests on this channel skip classification.
    pipeline.remove(this)
    ctx.fireChannelRead(m)
  }
}
