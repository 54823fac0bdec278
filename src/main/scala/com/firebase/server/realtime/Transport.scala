/*
 * Outbound messages are encoded to a ByteBuf on the caller's thread, then handed to sendInternal
 * inside the event loop; close runs shutdownInternal there too. Inbound, a complete buffer is
 * parsed into an IncomingMessage and the result, success or failure, goes to
 * realtimeClient.onMessageReceived. Parse errors, except validation errors that pass through
 * unchanged, are rewrapped with a truncated copy of the raw text for logging. The isClosed flag is
 * shared state that implementations flip once in shutdownInternal and read through isOpen.
 */
package com.firebase.server.realtime

import java.io.Closeable
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicBoolean

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.databind.JsonMappingException
import com.firebase.server.networking.{BufferParsable, BufferRenderable}
import com.firebase.server.protocol.{IncomingMessage, OutboundMessage}
import com.firebase.server.router.EventLooped
import com.firebase.util.encoding.json.JSONEncoder
import com.firebase.util.misc.{StringHelpers, Protocol}
import com.firebase.util.validate.{InvalidQueryBoundsException, MaximumPathLengthException, MaximumDepthSizeException}

import io.netty.buffer.{UnpooledByteBufAllocator, ByteBuf}

import scala.util.{Failure, Try}

object Transport {

  val VERSION_MISMATCH = "Version error. Please make sure you are using the latest Firebase library"

  val PROTOCOL_MIN_VERSION = 5

  val PROTOCOL_VERSION = 5

  private[this] val MAX_PARSE_ERROR_LENGTH = 1024

  /**
   * Caps the raw message text embedded in parse error messages at MAX_PARSE_ERROR_LENGTH
   * characters, so a huge bad payload cannot bloat the logs.
   */
  private val truncateParseError: String => String = s => StringHelpers.possiblyTruncate(MAX_PARSE_ERROR_LENGTH, s)

  /**
   * Passing false to the Netty allocator makes it prefer heap buffers over direct ones for encoded
   * output.
   */
  implicit val buffRenderable: BufferRenderable = new BufferRenderable(new UnpooledByteBufAllocator(false))

  /**
   * Returns the JsonParser referenced by a JsonMappingException when it is Closeable, so that the
   * underlying stream can be closed; otherwise null.
   */
  def closableFromMappingException(e: JsonMappingException): Closeable = e.getProcessor match {
    case c: Closeable => c
    case _ => null
  }
}

trait Transport extends EventLooped {
  def protocol: Protocol

  final def send(msg: OutboundMessage) {
    // Encoding happens here, before the event-loop hop, so only sendInternal runs on the event
    // loop.
    send(msg, encode(msg))
  }

  final def send(msg: OutboundMessage, encodedMessage: Try[ByteBuf]): Unit = inEventLoop {
    sendInternal(msg, encodedMessage)
  }

  final def close(): Unit = inEventLoop {
    shutdownInternal()
  }

  /**
   * Starts false; implementations should set it with compareAndSet so shutdown work runs once.
   */
  protected var isClosed = new AtomicBoolean(false)

  protected def realtimeClient: RealtimeClient
  protected def shutdownInternal(): Unit
  protected def isOpen = !isClosed.get
  protected def encoder: JSONEncoder

  def encode(msg: OutboundMessage): Try[ByteBuf] =
    realtimeClient.stats.measureEncodingBytesAllocated {
      encoder.renderTo[ByteBuf](msg)(Transport.buffRenderable)
    }

  protected def sendInternal(msg: OutboundMessage, encodedMessage: Try[ByteBuf]): Unit

  protected def processCompleteDecodedMessage(msg: ByteBuf) {
    val parsed = realtimeClient.stats.measureDecodingBytesAllocated {
      // Parsing advances the reader index; the mark lets the failure cases below rewind and render
      // the whole message text.
      msg.markReaderIndex()
      encoder.parse[ByteBuf, IncomingMessage](msg)(manifest[IncomingMessage], BufferParsable).recoverWith {
        // Validation failures are returned as they are, with no raw text attached.
        case e: MaximumDepthSizeException => Failure(e)
        case e: MaximumPathLengthException => Failure(e)
        case InvalidQueryBoundsException => Failure(InvalidQueryBoundsException)
        case e: JsonMappingException =>
          msg.resetReaderIndex()
          // The parser is passed along when it is Closeable so the new exception still refers to
          // it.
          Failure(new JsonMappingException(Transport.closableFromMappingException(e),
            "(JsonMappingException) Failed to parseMessage: '" +
              Transport.truncateParseError(msg.toString(StandardCharsets.UTF_8)) + "'", e))
        case e: JsonParseException =>
          msg.resetReaderIndex()
          Failure(new JsonParseException(e.getProcessor,
            "(JsonParseException) Failed to parseMessage: '" +
              Transport.truncateParseError(msg.toString(StandardCharsets.UTF_8)) + "'", e))
        case e: Throwable =>
          msg.resetReaderIndex()
          Failure(new Exception("Failed to parse message: '" +
            Transport.truncateParseError(msg.toString(StandardCharsets.UTF_8)) + "'", e))
      }
    }

    realtimeClient.onMessageReceived(this, parsed)
  }
}
