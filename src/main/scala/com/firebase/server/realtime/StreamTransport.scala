package com.firebase.server.realtime

import java.nio.charset.StandardCharsets

import com.firebase.util.misc.StringHelpers
import com.firebase.util.validate.MaximumPayloadSizeException
import com.fasterxml.jackson.databind.JsonMappingException
import com.firebase.server.protocol.{OutboundMessage, FatalError}
import com.firebase.util.logging.Logging
import com.firebase.util.misc.ContentionDetectingReentrantLock
import com.firebase.util.encoding.Ints
import io.netty.channel.{ChannelFutureListener, ChannelFuture}
import io.netty.buffer.{Unpooled, ByteBuf}

import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

/**
 * Parent type for stream transports which handles buffering and framing. Note that "frame" in this
 * context is different from the frame concept in websockets. A framed message is preceded by a
 * single ByteBuf that contains the number of frames; a ByteBuf that is not a frame count is taken as
 * a single frame. Number of frames should be read in as its own call to handleNewTextFrame.
 */
trait StreamTransport[Frame] extends Transport with Logging {
  protected def MAX_FRAMES: Int
  /**
   * Number of decimal digits in MAX_FRAMES, e.g. 1000 gives 4. Text longer than this cannot be a
   * frame count.
   */
  protected def MAX_LENGTH_BYTES: Int = MAX_FRAMES.toString.length

  private[this] var frames: Array[ByteBuf] = null
  private[this] var currentFrame: Int = 0
  private[this] val lock = ContentionDetectingReentrantLock.threadLogging("StreamTransport.lock")
  private def isBuffering = frames != null

  private[this] var closeInProgress = false

  protected def connectionStillOpen: Boolean
  protected def sendToClient(data: ByteBuf): Unit
  protected def sendCloseMessage(): ChannelFuture
  override protected def sendInternal(message: OutboundMessage, encodedMessage: Try[ByteBuf]) {
    // Once the transport is closed, outbound messages are dropped without notice.
    if (isOpen) {
      encodedMessage match {
        case Success(outbound) =>
          lock {
            // If we've started to close, it's too late, only allow the close message to go through
            if (!closeInProgress) {
              realtimeClient.stats.logRealtimeResponseSize(outbound.readableBytes())
              sendToClient(outbound)
            } else outbound.release()
          }
        case Failure(e) =>
          def handleTooLarge(key: String) {
            send(FatalError(MaximumPayloadSizeException.getMessage))
            // Rate-limits the warning to once per five minutes per key. The two keys keep direct
            // and JSON-wrapped size failures counted apart.
            realtimeClient.stats.doOncePer(5.minutes,
              warn(s"Namespace: '${realtimeClient.ns}'. Tried to write too large of payload."),
              key)
            onClosed()
          }
          e match {
            case MaximumPayloadSizeException         => handleTooLarge("N00Sm2NOskH4r0oqxRZ3akGZtnQ=")
            case jme: JsonMappingException           =>
              // Jackson can report the size limit as the cause of a mapping error, so that case is
              // treated as too large as well.
              if (jme.getCause == MaximumPayloadSizeException) {
                handleTooLarge("1+6B50YjgQkN35oQYioFEPlI43I=")
              } else {
                // Something else that we can't handle
                val failedMessage = StringHelpers.possiblyTruncate1k(message.toString)
                warn(s"Namespace: ${realtimeClient.ns}. Stream failed to serialize message: $failedMessage", e)
                onClosed()
              }
            case _                                   =>
              val failedMessage = StringHelpers.possiblyTruncate1k(message.toString)
              warn(s"Namespace: ${realtimeClient.ns}. Stream failed to serialize message: $failedMessage", e)
              onClosed()
          }
      }
    } else encodedMessage.foreach(_.release())
  }

  protected def handleNewTextFrame(text: ByteBuf) {
    // Note that this assumes that the entire frame is provided. We make no attempt to handle a single
    // frame being sent in multiple pieces.
    //
    // Assuming this, we can further simplify by only using this first case when starting a new
    // framed-message (e.g. when getting the count of frames to follow).
    if (isBuffering) appendFrame(text)
    else                     extractFrameCount(text).flatMap(appendFrame)
  }

  /**
   * Counts of zero or less change nothing, so frames stays null and the next text is again read as
   * a count. Counts above MAX_FRAMES end the connection with a FatalError.
   */
  private[this] def setFrameLength(numFrames: Int) {
    if (isOpen) {
      if (numFrames > MAX_FRAMES) {
        val errorId = RealtimeClient.nextErrorId()
        val errorMessage = s"ClientId[${realtimeClient.clientId}]:ErrorId[$errorId]: Write too large"
        val logErrorMessage = s"$errorMessage Client tried to send $numFrames packets. Namespace:${realtimeClient.ns}"
        warn(logErrorMessage)
        send(FatalError(errorMessage))
        onClosed()
      } else if (numFrames > 0) {
        frames       = new Array[ByteBuf](numFrames)
        currentFrame = 0
        trace("Handled new length: " + numFrames)
      }
    }
  }
  
  private[this] def extractFrameCount(text: ByteBuf): Option[ByteBuf] = {
    def singleFrame(): Option[ByteBuf] = {
      setFrameLength(1)
      Some(text)
    }
    // Longer text is never parsed, so a payload that is too long to be a count always travels as
    // one frame.
    if (text.readableBytes() > MAX_LENGTH_BYTES)               singleFrame()
    else {
      // Non-numeric text is a one-frame message. A parsed count returns None so the count text
      // itself is never stored as a frame.
      Ints.tryParseBase10(text.toString(StandardCharsets.UTF_8)).fold(singleFrame()) { frameCount =>
        setFrameLength(frameCount)
        text.release()
        None
      }
    }
  }

  /**
   * Requires frames to be non-null, so setFrameLength must have run while the transport was open.
   */
  private[this] def appendFrame(text: ByteBuf): Option[Array[ByteBuf]] = if (isOpen) {
    trace("Handling a new text frame")

    frames(currentFrame) = text
    currentFrame += 1
    if (currentFrame == frames.length) {
      // Must run before frames is cleared, because it reads the buffered frames.
      processCompleteMessage()
      frames = null
    }

    Some(frames)
  } else {
    text.release()
    None
  }

  private[this] def processCompleteMessage() {
    trace("Processing complete message")

    // Joins the frames in order into one buffer. Releasing it afterwards also releases the frame
    // buffers it wraps.
    val messageBuf = Unpooled.wrappedBuffer(frames:_*)
    processCompleteDecodedMessage(messageBuf)
    messageBuf.release()
  }

  final override protected def shutdownInternal(): Unit = lock {
    // compareAndSet makes the close sequence run at most once. Setting closeInProgress under the
    // same lock as sendInternal stops any later data sends.
    if (isClosed.compareAndSet(false, true) && connectionStillOpen && !closeInProgress) {
      closeInProgress = true
      // The channel is closed only after the close message has been written.
      sendCloseMessage().addListener(ChannelFutureListener.CLOSE)
    }
  }

  /**
   * Shutdown is idempotent, but the client is notified on every call.
   */
  protected def onClosed() {
    shutdownInternal()
    realtimeClient.onConnectionClosed(this)
  }
}
