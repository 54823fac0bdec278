package com.firebase.server.realtime.websocket

import java.util.concurrent.TimeUnit

import com.firebase.server.protocol.WireProtocolModule
import com.firebase.server.realtime.{RealtimeClient, StreamTransport}
import com.firebase.server.router.NettyLogging
import com.firebase.util.encoding.json.JSONEncoder
import com.firebase.util.encoding.snapshot.SnapshotWriter
import com.firebase.util.encoding.Utf8.{CONTINUATION_BYTE_MASK, MULTIBYTE_START_MASK}
import com.firebase.util.misc.{FeatureFlags, Protocol}
import com.firebase.util.time.UnixMilliseconds
import com.firebase.util.validate.ValidateLimits.maxEncodingSize
import io.netty.buffer.{ByteBuf, CompositeByteBuf, Unpooled}
import io.netty.channel._
import io.netty.handler.codec.http.websocketx._
import io.netty.util.{CharsetUtil, concurrent}
import WebSocketHandler._

import scala.collection.mutable.ListBuffer

class WebSocketHandler(channel: Channel, final override protected val realtimeClient: RealtimeClient, override val eventExecutor: concurrent.EventExecutor)
    extends SimpleChannelInboundHandler[WebSocketFrame] with StreamTransport[WebSocketFrame] with NettyLogging {
  final override protected val MAX_FRAMES: Int = WebSocketHandler.MAX_NUMBER_OF_FRAMES
  final override protected val encoder: JSONEncoder = ENCODER
  final private[this] var sendFutureQueue: ChannelFuture = this.channel.newSucceededFuture
  /**
    * Used to accumulate frames until we get a frame marked as final. Note: this is designed
    * to handle a well-behaved client that sends Text frames followed by Continuation frames,
    * not for an ill-behaved client interleaving Text and Binary frames
    */
  private[this] var incomingBuffer: Option[CompositeByteBuf] = None
  private[this] var pendingWritability: ChannelPromise = _

  private var pendingBytes: Int = 0
  private var pendingFlush: Boolean = false
  private var lastFlushTime: UnixMilliseconds = 0L

  override def protocol: Protocol = Protocol.Websockets

  override protected def sendToClient(data: ByteBuf): Unit = {
    // Checked before this message is added, so one large message can push pendingBytes past the
    // limit; the next send then closes the client.
    if (pendingBytes > FeatureFlags.MaxPendingWebsocketBytes.value) {
      realtimeClient.stats.logClientKilledForPendingBytes()
      data.release()
      onClosed()
    } else {
      writeToChannel(data)
    }
  }

  private[this] def writeToChannel(data: ByteBuf): Unit = {
    val frames = WebSocketHandler.frame(data)
    // This total includes the count frame, because it sums every frame returned.
    var totalBytesToSend = frames.foldLeft(0)( (x, f) => x + f.content().readableBytes)
    pendingBytes += totalBytesToSend

    def markBytesSent(num: Int): Unit = {
      totalBytesToSend -= num
      pendingBytes -= num
      assert(totalBytesToSend >= 0)
    }

    frames.foreach { frame =>
      val messageSize = frame.content().readableBytes()
      // The listener runs on success and on failure, so pendingBytes always falls back by this
      // frame's size.
      enqueueOutboundFrame(frame).addListener { _: ChannelFuture =>
        markBytesSent(messageSize)
      }
    }
  }

  final private[this] def enqueueOutboundFrame(msg: WebSocketFrame): ChannelFuture = {
    /* This promise is chained to the channel send queue. It will be notified once we are ready for the next send */
    val readyFuture = sendFutureQueue
    /* Completed once the message has been written to the Channel buffer */
    val messageWrittenPromise = channel.newPromise()
    /* Now we add this promise's future to the channel queue */
    sendFutureQueue = messageWrittenPromise
    /* A promise for the actual flush operation */
    val flushPromise = channel.newPromise()

    // Each frame waits for the previous frame's write, which keeps the order of frames and lets
    // only one frame wait for writability at a time.
    readyFuture.addListener { aggregate: ChannelFuture =>
      /* Successfully reached the head of the queue */
      if (aggregate.isSuccess) {
        /* Check if the Channel is writable */
        waitForWritability() addListener { writable: ChannelFuture =>
          /* Writable, so write the message */
          if (writable.isSuccess) {
            channel.write(msg, flushPromise)
            this.scheduleFlushIfNeeded()
            // Completed after write and before flush, so the next frame need not wait for the
            // network.
            messageWrittenPromise.setSuccess()
          } else {
              /* An error occurred waiting for the Channel to become writable. Fail this promise */
              flushPromise.setFailure(writable.cause)
              messageWrittenPromise.setFailure(writable.cause)
          }
        }
      } else {
        /* An error occurred with the channel/client. Fail all pending writes/futures and close the connection. */
        this.onClosed()
        flushPromise.setFailure(aggregate.cause)
        messageWrittenPromise.setFailure(aggregate.cause)
      }
    }

    flushPromise
  }

  private[this] def scheduleFlushIfNeeded(): Unit = {
    /* First, determine when the next flush should be */
    val requiredFlushDelay = (realtimeClient.stats.packetFlushDelayInSeconds * 1000).toLong
    // lastFlushTime starts at 0, so the first flush is not delayed. With a 0.05 s setting and 20
    // ms since the last flush, the next flush waits 30 ms.
    val timeSinceLastFlush = System.currentTimeMillis() - lastFlushTime
    val nextFlushDelay = math.max(requiredFlushDelay - timeSinceLastFlush, 0)

    if (requiredFlushDelay > 0) {
      realtimeClient.stats.logRealtimeWriteDelay(nextFlushDelay.toInt)
    }
    /* Disable nextFlush delays if Channel is not writable */
    if (!channel.isWritable) {
      // Flush at once to drain the outbound buffer; otherwise writability might not come back
      // while a delayed flush waits.
      channel.flush()
      /* If there is not an existing scheduled flush, schedule one */
    } else if (!pendingFlush) {
      // Keeps at most one FlushTask scheduled at a time.
      pendingFlush = true
      eventExecutor.schedule(new FlushTask, nextFlushDelay, TimeUnit.MILLISECONDS)
    }
  }

  override protected def sendCloseMessage(): ChannelFuture = {
    channel.writeAndFlush(new CloseWebSocketFrame())
  }

  override protected def connectionStillOpen: Boolean = channel.isOpen

  override protected def channelRead0(ctx: ChannelHandlerContext, m: WebSocketFrame): Unit = withRenamedThread(ctx) {
    handleWebSocketFrame(ctx, m)
  }

  private[this] def handleWebSocketFrame(ctx: ChannelHandlerContext, frame: WebSocketFrame): Unit = {
    frame match {
      case _: CloseWebSocketFrame =>
        this.close()
      case f: PingWebSocketFrame =>
        // Retain the content since it is handed on to the pong frame
        frame.retain()
        this.enqueueOutboundFrame(new PongWebSocketFrame(f.content()))
        // FlushTask flushes only while data bytes are pending, which a pong does not add to, so the
        // pong is flushed once it is written
        sendFutureQueue.addListener { _: ChannelFuture => channel.flush() }
      case f: TextWebSocketFrame =>
        // SimpleChannelInboundHandler releases the frame after channelRead0, so the content is
        // retained while it is buffered or handled.
        frame.retain()
        if (f.isFinalFragment) {
          this.handleNewTextFrame(f.content())
        } else {
          incomingBuffer match {
            case Some(_) =>
              this.error("Un-flushed incomingBuffer exists, but we received a new text frame")
              ctx.close()
            case None =>
              val cbb = Unpooled.compositeBuffer(MAX_FRAMES)
              // Passing true moves the writer index forward, so the added content is readable from
              // the composite.
              incomingBuffer = Some(cbb.addComponent(true, f.content()))
          }
        }
      case f: ContinuationWebSocketFrame =>
        frame.retain()
        incomingBuffer match {
          case None =>
            this.error("Got continuation frame with no preceding text frame")
            ctx.close()
          case Some(builder) =>
            builder.addComponent(true, f.content())
            if (f.isFinalFragment) {
              // Cleared before handling so that a following text frame starts a new message.
              incomingBuffer = None
              this.handleNewTextFrame(builder)
            }
        }
      case _: PongWebSocketFrame =>
        // we don't really care if there's a response for our ping
      case x @ _ =>
        // Binary frames are dropped without a log entry.
        if (!x.isInstanceOf[BinaryWebSocketFrame])
          this.error("unknown frame: " + x.getClass)
    }
  }

  override def exceptionCaught(ctx: ChannelHandlerContext, t: Throwable): Unit = withRenamedThread(ctx) {
    super.exceptionCaught(ctx, t)
    this.onClosed()
  }

  override def channelInactive(ctx: ChannelHandlerContext): Unit = withRenamedThread(ctx) {
    this.onClosed()
  }

  override protected def onClosed(): Unit = {
    // Failing the wait lets every frame queued behind it fail instead of hanging.
    if (pendingWritability != null && !pendingWritability.isDone) {
      pendingWritability.setFailure(new ChannelException("Channel closed while waiting for writability"))
      pendingWritability = null
      realtimeClient.stats.logNotAwaitingWritablility()
    }
    super.onClosed()
  }

  private[WebSocketHandler] def waitForWritability(): ChannelFuture = {
    if (channel.isWritable) {
      channel.newSucceededFuture()
    } else {
      // Only one wait can exist, because the next frame waits on messageWrittenPromise, which
      // completes after writability returns.
      assert(pendingWritability == null)
      pendingWritability = channel.newPromise()
      realtimeClient.stats.logAwaitingWritablility()
      pendingWritability
    }
  }

  override def channelWritabilityChanged(ctx: ChannelHandlerContext): Unit = {
    if (pendingWritability != null & ctx.channel().isWritable) {
      pendingWritability.setSuccess()
      pendingWritability = null
      realtimeClient.stats.logNotAwaitingWritablility()
    }
  }

  private class FlushTask extends Runnable {
    override def run(): Unit = {
      if (pendingFlush && pendingBytes > 0) {
        /* A promise for this specific flush */
        val flushMsg = channel.newPromise()
        /* The future of the previously queued sends */
        val previousSends = sendFutureQueue
        // The flush is put in the send chain, so it runs after all earlier writes and later writes
        // wait for it.
        sendFutureQueue = flushMsg
        previousSends.addListener { previousSend: ChannelFuture =>
          if (previousSend.isSuccess) {
            channel.flush()
            lastFlushTime = System.currentTimeMillis()
            pendingFlush = false
            flushMsg.setSuccess()
          } else {
            onClosed()
            flushMsg.setFailure(previousSend.cause())
          }
        }
      } else if (pendingFlush) {
        // We had a flush scheduled, but there are no pending bytes left to flush
        pendingFlush = false
      } else {
        warn("Flush scheduled while pending flush was false!")
      }
    }
  }
}

object WebSocketHandler {
  val ENCODER = JSONEncoder(SnapshotWriter.WIRE_PROTOCOL_FEATURES, Set(WireProtocolModule), maxSize = maxEncodingSize)
  private[websocket] val MAX_MESS_FRAME_SIZE: Int = 16384 // 16k
  private[websocket] val MAX_NUMBER_OF_FRAMES: Int = 1024

  /**
    * Performs framing for websockets. Data that's <= MAX_MESS_FRAME_SIZE will be framed within one
    * frame. Data that's > MAX_MESS_FRAME_SIZE will be split on UTF-8 boundaries into frames <=
    * MAX_MESS_FRAME_SIZE. The result then starts with a frame holding the number of frames,
    * followed by each of the frames.
    */
  private[websocket] def frame(bb: ByteBuf): List[TextWebSocketFrame] = {
    val totalBytes = bb.readableBytes
    if (totalBytes > MAX_MESS_FRAME_SIZE) {
      val frames: ListBuffer[TextWebSocketFrame] = new ListBuffer[TextWebSocketFrame]
      var index: Int = 0
      // Uses >= so an exact multiple is sent as full frames only. For example, 32768 bytes give
      // two 16384-byte frames and no tail frame.
      while (totalBytes - index >= MAX_MESS_FRAME_SIZE) {
        var subSize: Int = MAX_MESS_FRAME_SIZE
        // The cut is final when the remainder is exactly one full frame or when the byte just past
        // the cut is not a UTF-8 continuation byte.
        var done = totalBytes - index == MAX_MESS_FRAME_SIZE ||
          (bb.getByte(index + subSize) & MULTIBYTE_START_MASK) != CONTINUATION_BYTE_MASK
        // Walk back from the cut over continuation bytes until the lead byte is passed, so the cut
        // lands before it and no character is split across frames.
        while (!done) {
          val b = bb.getByte(index + subSize - 1)
          if ((b & CONTINUATION_BYTE_MASK) == CONTINUATION_BYTE_MASK) {
            subSize -= 1
            if ((b & MULTIBYTE_START_MASK) == MULTIBYTE_START_MASK) {
              done = true
            }
          } else {
            done = true
          }
        }
        val b = bb.slice(index, subSize)
        frames += new TextWebSocketFrame(b)
        index += subSize
      }
      if (index < totalBytes) {
        val b = bb.slice(index, totalBytes - index)
        frames += new TextWebSocketFrame(b)
      }
      bb.retain(frames.size - 1) // Each slice frame shares bb, so retain it once per extra frame
      // The count frame goes first so the client knows how many frames to join. For example, 40000
      // ASCII bytes give 16384, 16384 and 7232 bytes, so "3" is sent before them.
      val lf: ByteBuf = Unpooled.copiedBuffer(Integer.toString(frames.size), CharsetUtil.UTF_8)
      frames.prepend(new TextWebSocketFrame(lf))
      frames.result
    } else {
      // Small data gets one frame with no count header; sendErrorToChannel relies on this.
      List(new TextWebSocketFrame(bb))
    }
  }

  private[websocket] def frameStr(msg: String): List[TextWebSocketFrame] = {
    frame(Unpooled.copiedBuffer(msg, CharsetUtil.UTF_8))
  }

  private[websocket] def sendErrorToChannel(outchannel: Channel)(data: String): ChannelFuture = {
    frameStr(data) match {
      case x :: Nil => outchannel.writeAndFlush(x)
      // Callers must keep error data at or under MAX_MESS_FRAME_SIZE bytes.
      case _ => throw new AssertionError("Data wasn't broken into one frame.")
    }
  }
}
