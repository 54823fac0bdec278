/*
 * Netty duplex handler that counts the bytes read and written on a channel and reports them to a
 * NamespaceBandwidthRecorder. The recorder arrives as an outbound message, which this handler
 * keeps instead of forwarding it. Until a recorder arrives the counts accumulate, and each
 * tryFlush hands over both totals and zeroes them.
 */
package com.firebase.server.stats

import com.firebase.core.stats.NamespaceBandwidthRecorder
import com.firebase.util.logging.Logging
import io.netty.buffer.ByteBuf
import io.netty.channel._

class NamespaceBandwidthHandler extends ChannelDuplexHandler with Logging {

  private var rxBytes: Long = 0
  private var txBytes: Long = 0
  private var currentRecorder: Option[NamespaceBandwidthRecorder] = None

  override def channelRead(ctx: ChannelHandlerContext, msg: Object): Unit = {
    msg match {
      case buf: ByteBuf =>
        rxBytes += buf.readableBytes()
        tryFlush(ctx)
      case _ =>
    }
    super.channelRead(ctx, msg)
  }

  override def write(ctx: ChannelHandlerContext, msg: Object, promise: ChannelPromise): Unit = {
    msg match {
      // The recorder is consumed here and never passed down the pipeline; bytes counted before it
      // arrived are flushed to it at once.
      case recorder: NamespaceBandwidthRecorder=>
        updateRecorder(recorder, ctx)
      case buf: ByteBuf=>
        txBytes += buf.readableBytes()
        tryFlush(ctx)
        super.write(ctx, msg, promise)
      case _ =>
        super.write(ctx, msg, promise)
    }
  }

  override def channelInactive(ctx: ChannelHandlerContext): Unit = {
    super.channelInactive(ctx)
    // Once the recorder is dropped, later counts accumulate without being reported.
    currentRecorder = None
  }

  private def updateRecorder(recorder: NamespaceBandwidthRecorder, ctx: ChannelHandlerContext): Unit = {
    currentRecorder = Some(recorder)
    tryFlush(ctx)
  }

  private def tryFlush(ctx: ChannelHandlerContext) {
    (currentRecorder) foreach { stats =>
      stats.logOutgoingBytes(txBytes.asInstanceOf[Int])
      txBytes = 0
      stats.logIncomingBytes(rxBytes.asInstanceOf[Int])
      rxBytes = 0
    }
  }
}
