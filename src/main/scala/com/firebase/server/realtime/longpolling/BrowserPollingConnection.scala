/*
 * Implements the browser long-polling transport on top of PollingTransport. Each request's
 * numbered parameters are read as segments and fed into a segment buffer that joins them into
 * whole messages; each joined message is then decoded from a custom base64 before it is processed.
 * Outgoing poll responses are JavaScript responders. The first response of a connection is
 * prefixed with callback-forwarding functions and a start command, and a final response ends with
 * a close command. One JSONP-capable encoder is shared by every connection and by the sessionless
 * error path.
 */
package com.firebase.server.realtime.longpolling

import com.fasterxml.jackson.databind.Module
import com.firebase.server.http.HttpRequestParameters
import com.firebase.server.http.messages.ErrorResponder
import com.firebase.server.protocol.{ConnectionMessage, WireProtocolModule}
import com.firebase.server.realtime.longpolling.messages.{CustomBase64, LpDataResponder, JavascriptResponder}
import com.firebase.server.realtime.longpolling.PollingTransport.OnDisconnect
import com.firebase.server.realtime.{RealtimeClient, Transport}
import com.firebase.server.response.messages.CustomHttpResponder
import com.firebase.server.router.decoder.NamespaceRequest
import com.firebase.server.router.PipelinedChannelWriter
import com.firebase.util.collections.ConcurrentSegmentBuffer
import com.firebase.util.encoding.json.{JSONP, JSONFeature, JSONEncoder}
import com.firebase.util.encoding.snapshot.SnapshotWriter
import com.firebase.util.logging.Logging
import com.firebase.util.misc.Protocol
import com.firebase.util.misc.StringHelpers._
import com.firebase.util.validate.ValidateLimits
import io.netty.buffer.{ByteBuf, Unpooled}
import io.netty.handler.codec.http.HttpResponseStatus
import java.nio.charset.StandardCharsets
import scala.util.{Try, Failure, Success}

object BrowserPollingConnection extends Logging {

  /**
   * Shared by all instances. Caching is on, and output size is capped by
   * ValidateLimits.maxEncodingSize.
   */
  private val ENCODER: JSONEncoder = JSONEncoder(
    SnapshotWriter.WIRE_PROTOCOL_FEATURES,
    Set[Module](WireProtocolModule),
    Set[JSONFeature](JSONP),
    caching = true,
    maxSize = ValidateLimits.maxEncodingSize
  )

  /**
   * Used when there is no session to answer on. A successful render becomes response number 0
   * followed by a close command. If rendering fails, the message text is logged after
   * possiblyTruncate1k and a 500 responder is returned instead.
   */
  private[longpolling] def encodeSessionlessErrorResponder(response: ConnectionMessage, callbackId: Option[Integer], namespace: String): CustomHttpResponder = {
    ENCODER.renderTo(response)(Transport.buffRenderable) match {
      case Success(rendered) => LpDataResponder(0, List(rendered), callbackForwarderCode(callbackId), postfix = LongPollConnectionManager.CloseCommand())
      case Failure(t) =>
        val trimmed = possiblyTruncate1k(response.toString)
        error(s"Namespace $namespace failed to render long poll error message: $trimmed", t)
        // Something weird happened. Return an internal server error.
        ErrorResponder(HttpResponseStatus.INTERNAL_SERVER_ERROR, "An error occurred")
    }
  }

  /**
   * With no callback id the prefix is empty. With id 7, each generated function forwards its
   * arguments to parent.window[name + "7"], calling it only if that property exists.
   */
  private def callbackForwarderCode(uniqueId: Option[Integer]): String = uniqueId match {
    case None => ""
    case Some(id) =>
      //language=JavaScript
      s"""
           |function ${LongPollConnectionManager.Constants.LONGPOLL_COMMAND_CB_NAME}(c, a1, a2, a3, a4) {
           |parent.window["${LongPollConnectionManager.Constants.LONGPOLL_COMMAND_CB_NAME}$id"] && parent.window["${LongPollConnectionManager.Constants.LONGPOLL_COMMAND_CB_NAME}$id"](c, a1, a2, a3, a4);
           |}
           |function ${LongPollConnectionManager.Constants.LONGPOLL_DATA_CB_NAME}(pN, data) {
           |parent.window["${LongPollConnectionManager.Constants.LONGPOLL_DATA_CB_NAME}$id"] && parent.window["${LongPollConnectionManager.Constants.LONGPOLL_DATA_CB_NAME}$id"](pN, data);
           |}
         """.stripMargin
  }

  ////////////////////////////////
  //// Segmented ByteBuffer
  ////////////////////////////////

  class SegmentedByteBuffer(segmentSizeLimit: Int,
                            maxMissingSegments: Int,
                            onMessage: ByteBuf => Unit)
    extends ConcurrentSegmentBuffer[ByteBuf](
      segmentSizeLimit,
      maxMissingSegments,
      bbs => Unpooled.wrappedBuffer(bbs.toArray: _*),
      onMessage
    )

  /**
   * A segment is one piece of a message: segmentNum is its position and totalSegments is the count
   * for the whole message.
   */
  case class Segment(segmentNum: Int, totalSegments: Int, payload: ByteBuf)

  /**
   * Extracts individual browser-polling segments from the request parameters.
   *
   * @param params The parameters of the request
   * @return An iterator over the segments found in the parameters
   */
  def segmentIterator(params: HttpRequestParameters): Iterator[Segment] = new Iterator[Segment] {

    // The parameter-name suffix for the next lookup. It advances only after all three parameters
    // for a suffix were found.
    private var nextSegmentCount: Int = 0
    private var nextSegment: Option[Segment] = None

    // Preloads the first segment so hasNext is correct before any call to next.
    loadNextSegment()

    def hasNext: Boolean = nextSegment.isDefined

    def next(): Segment = {
      nextSegment match {
        case None => throw new NoSuchElementException("next on empty iterator")
        case Some(segment) =>
          // Loads the following segment before returning the current one, keeping one segment of
          // lookahead.
          loadNextSegment()
          segment
      }
    }

    private def loadNextSegment() {
      def readInt(key: String): Option[Int] = {
        Option(params.get(key)).flatMap(str => Try(str.toInt).toOption)
      }
      // Suffix k needs its data, segment-number and segment-count parameters, and both numbers
      // must parse as Int. If any is missing or malformed, iteration stops there. For example, if
      // suffixes 0, 1 and 3 are present, only 0 and 1 are returned. The payload is copied into a
      // new UTF-8 buffer.
      nextSegment = for {
        payload <- Option(params.get(LongPollConnectionManager.Constants.LONGPOLL_DATA_PARAM + nextSegmentCount))
                    .map(str => Unpooled.copiedBuffer(str, StandardCharsets.UTF_8))
        segmentNumber <- readInt(LongPollConnectionManager.Constants.LONGPOLL_SEGMENT_NUM_PARAM + nextSegmentCount)
        totalSegments <- readInt(LongPollConnectionManager.Constants.LONGPOLL_SEGMENTS_IN_PACKET + nextSegmentCount)
      } yield {
        nextSegmentCount += 1
        Segment(segmentNumber, totalSegments, payload)
      }
    }
  }

}

class BrowserPollingConnection(theID: Long,
                               callbackId: Option[Integer],
                               removeCallback: OnDisconnect,
                               writer: PipelinedChannelWriter,
                               realtime: RealtimeClient)
                              extends PollingTransport(removeCallback, realtime, writer, theID) with Logging {

  override def protocol: Protocol = Protocol.LongPolling

  override protected val TIMEOUT_GRACE_PERIOD = 90000

  override protected val MAX_NUMBER_OF_SEGMENTS: Int = 11650
  override protected val MISSED_SEGMENT_GRACE_SEGMENTS: Int = 100
  override protected val MISSED_SEGMENT_TIMEOUT = 15000

  /**
   * MAX_NUMBER_OF_SEGMENTS goes in as the size limit and MISSED_SEGMENT_GRACE_SEGMENTS as the
   * allowed number of missing segments. Each fully joined message goes to processCompleteMessage.
   */
  override protected val buffer = new BrowserPollingConnection.SegmentedByteBuffer(
    MAX_NUMBER_OF_SEGMENTS,
    MISSED_SEGMENT_GRACE_SEGMENTS,
    mess => processCompleteMessage(mess)
  )
  override protected val encoder: JSONEncoder = BrowserPollingConnection.ENCODER

  /**
   * Only the presence of the serial parameter matters; its value is not checked here.
   */
  override protected def isPoll(msg: NamespaceRequest): Boolean = {
    Option(msg.params.get(LongPollConnectionManager.Constants.LONGPOLL_SERIAL_PARAM)).isDefined
  }

  /**
   * Presence of the disconnect parameter alone marks a disconnect.
   */
  override protected def isDisconnect(msg: NamespaceRequest): Boolean = {
    Option(msg.params.get(LongPollConnectionManager.Constants.DISCONN_PARAM)).isDefined
  }

  override protected val noOpResponse: JavascriptResponder = LongPollConnectionManager.noOpResponse

  override protected val segmentLostResponse: JavascriptResponder = LongPollConnectionManager.segmentLostResponse

  override protected def decodeMessage(encoded: ByteBuf): ByteBuf = {
    CustomBase64.decode(encoded)
  }

  /**
   * Every segment is added to the buffer before the serial is read. Segments are therefore kept
   * even when the request is then rejected for a missing or non-integer serial. Returns the parsed
   * serial.
   */
  override protected def decodeSegments(msg: NamespaceRequest): Int = {
    import BrowserPollingConnection._

    for (segment <- segmentIterator(msg.params)) {
      buffer.addSegment(segment.segmentNum, segment.payload, segment.totalSegments)
    }

    val serial: Option[Int] = for {
      serialStr <- Option(msg.params.get(LongPollConnectionManager.Constants.LONGPOLL_SERIAL_PARAM))
      serial <- Try(serialStr.toInt).toOption
    } yield serial

    serial.getOrElse({
      throw new IllegalArgumentException("Bad value for serial (ser) param")
    })
  }

  /**
   * On the first call, for example responseNum 1 with isFinal false, the body gets the forwarder
   * code plus a start command carrying id and password, and no postfix. Later calls carry only the
   * data. When isFinal is true, a close command with responseNum is added after the data.
   */
  override def encodePollResponse(responseNum: Int, toSend: List[ByteBuf], isFinal: Boolean): CustomHttpResponder = {
    val postfix = if (isFinal) {
      LongPollConnectionManager.CloseCommand(Some(responseNum))
    } else {
      ""
    }
    if (startSent) {
      LpDataResponder(responseNum, toSend, postfix = postfix)
    } else {
      // The flag is set before the prefix is built, so only the first response carries it.
      startSent = true
      val prefix = BrowserPollingConnection.callbackForwarderCode(callbackId) +
                   LongPollConnectionManager.StartCommand(id, password)
      LpDataResponder(responseNum, toSend, prefix, postfix)
    }
  }

}
