/*
 * Ends idle connections by turning Netty's all-idle event into an IdleTimeoutException and passing
 * it down the pipeline, where an exception handler such as ChannelExceptionCleanup can count it
 * and close the channel. The default limit is two minutes, and REST channels get ten.
 */
package com.firebase.server.router

import io.netty.channel.{ChannelHandlerContext}
import io.netty.handler.timeout.{IdleStateHandler, IdleStateEvent}

import scala.concurrent.duration._

class IdleTimeoutException extends Exception

object IdleStateDetectionHandler {
  /**
   * One shared instance is fired for every channel.
   */
  private val exception = new IdleTimeoutException
  private val MAX_CONNECTION_TIME_PERIOD = 2.minutes
  private val MAX_REST_CONNECTION_TIME_PERIOD = 10.minutes

  def create(timeout: Duration = MAX_CONNECTION_TIME_PERIOD): IdleStateDetectionHandler = {
    new IdleStateDetectionHandler(timeout)
  }

  def createForRest(): IdleStateDetectionHandler = {
    new IdleStateDetectionHandler(MAX_REST_CONNECTION_TIME_PERIOD)
  }
}

/**
 * Reader and writer idle times of 0 disable those checks, so only all-idle time, in milliseconds,
 * triggers channelIdle.
 */
class IdleStateDetectionHandler private[router] (timeout: Duration) extends IdleStateHandler(0, 0, timeout.toMillis, MILLISECONDS) {
  override protected def channelIdle(ctx: ChannelHandlerContext, e: IdleStateEvent) {
    ctx.fireExceptionCaught(IdleStateDetectionHandler.exception)
  }

  override def channelRead(ctx: ChannelHandlerContext, obj: Object) {
    ctx.channel().remoteAddress()
    super.channelRead(ctx, obj)
  }
}
