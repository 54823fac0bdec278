package com.firebase.server.realtime.longpolling

import java.net.SocketAddress
import java.util.concurrent.atomic.AtomicInteger

import com.firebase.core.security.SecurityHelpers
import com.firebase.core.util.RandGen
import com.firebase.server.protocol.OutboundMessage
import com.firebase.server.realtime.{RealtimeClient, Transport}
import com.firebase.server.realtime.logging.DiagnosticLogger
import com.firebase.server.realtime.longpolling.PollingTransport.OnDisconnect
import com.firebase.server.response.messages.CustomHttpResponder
import com.firebase.server.router.decoder.NamespaceRequest
import com.firebase.server.router.{ChannelExceptionCleanup, NettyLogging, PipelinedChannelWriter}
import com.firebase.util.collections.ConcurrentSegmentBuffer
import com.firebase.util.collections.ConcurrentSegmentBuffer.NO_MISSED_SEGMENTS
import com.firebase.util.misc.{ContentionDetectingReentrantLock, StringHelpers}
import com.firebase.util.validate.MaximumPayloadSizeException
import com.google.common.annotations.VisibleForTesting
import io.netty.buffer.ByteBuf
import io.netty.channel.{ChannelHandlerContext, ChannelPipeline, SimpleChannelInboundHandler}
import io.netty.channel.local.LocalChannel
import io.netty.util.concurrent.EventExecutor

import scala.util.{Failure, Success, Try}

object PollingTransport {
  type OnDisconnect = (PollingTransport) => Unit

  private val RandomGenerator = new RandGen()
}

/**
 * Long-polling transport. Poll, disconnect and close events are funneled through a local channel pipeline
 * so that they are handled on a single event loop.
 */
abstract class PollingTransport(private[this] val onDisconnect: OnDisconnect,
                                override val realtimeClient: RealtimeClient,
                                initialPoll: PipelinedChannelWriter, private[longpolling] val id: Long)
  extends SimpleChannelInboundHandler[PollingMessage]
          with Transport
          with NettyLogging {

  import PollingTransport._

  def theRemoteAddr: SocketAddress = realtimeClient.remoteAddress

  private val (pipeline, executor) = {
    val localChannel: LocalChannel = new LocalChannel()
    // Registering on the initial poll's event loop runs every later pipeline event on that loop.
    initialPoll.eventLoop.register(localChannel)
    val pipeline: ChannelPipeline = localChannel.pipeline().addLast("polling-handler", PollingTransport.this)
            .addLast("catchall", new ChannelExceptionCleanup(false))
    val executor: EventExecutor = localChannel.eventLoop()
    setNamespaceForLogging(realtimeClient.ns, localChannel)
    (pipeline, executor)
  }

  override def eventExecutor = executor

  protected def MAX_NUMBER_OF_SEGMENTS: Int

  protected def MISSED_SEGMENT_TIMEOUT: Int

  protected def MISSED_SEGMENT_GRACE_SEGMENTS: Int

  protected def TIMEOUT_GRACE_PERIOD: Int

  /** Password for LP Sessions */
  protected val password = RandomGenerator.getSecureRandomPassword(10)
  /** Whether or not start has been sent to client yet */
  protected var startSent: Boolean = false
  /** Updated any time there is activity (poll request received or data sent over a poll) */
  protected var lastKeepAliveTime: Long = System.currentTimeMillis

  protected def buffer: ConcurrentSegmentBuffer[ByteBuf]

  private def lastMissedSegmentTime: Long = buffer.lastMissedSegmentTime

  /** Current poll request. */
  private val currentRequestLock = ContentionDetectingReentrantLock.threadLogging("PollingTransport.currentRequestLock")
  private var currentWriter: PipelinedChannelWriter = initialPoll
  /**
   * Starts at Int.MinValue so the first poll's serial is never treated as stale.
   */
  private var maxRequestSerial: Int = Int.MinValue
  private val outgoingLock = ContentionDetectingReentrantLock.threadLogging("PollingTransport.outgoingLock")

  @volatile
  private var pendingDataList: List[ByteBuf] = List.empty

  private val currentResponseNumber = new AtomicInteger(0)

  protected def keepAlive(): Unit = lastKeepAliveTime = System.currentTimeMillis

  override def channelRead0(ctx: ChannelHandlerContext, pollingMessage: PollingMessage): Unit = {
    withRenamedThread(ctx) {
      pollingMessage match {
        case NewPoll(writer, msg) =>
          keepAlive()
          val serial = decodeSegments(msg)
          handleNewPoll(writer, serial)
        case Disconnected         =>
          // Only a client disconnect notifies the realtime client; Close skips this step.
          realtimeClient.onConnectionClosed(this)
          lockedCloseTransport(ctx)
        case Close                =>
          lockedCloseTransport(ctx)
      }
    }
  }

  def messageReceived(writer: PipelinedChannelWriter, msg: NamespaceRequest): Unit = {
    if (isPoll(msg)) {
      pipeline.fireChannelRead(NewPoll(writer, msg))
    } else if (isDisconnect(msg)) {
      DiagnosticLogger.log(s"[lpid=$id] Received disconnect request.  Shutting down.")
      // The disconnect request gets its own no-op reply here, since it is never stored as a poll.
      writer.writeAndFinish(noOpResponse)
      pipeline.fireChannelRead(Disconnected)
    } else {
      val err = "Received unknown message type. Expected a poll or disconnect. Uri: " +
        msg.request.getUri + " Params: " + msg.params.toMapIgnoringDuplicates.toString
      error(err)
      DiagnosticLogger.log(err)
      // An unknown request is not answered on its writer; the transport is just disconnected.
      pipeline.fireChannelRead(Disconnected)
    }
  }

  protected def decodeSegments(msg: NamespaceRequest): Int

  protected def isPoll(msg: NamespaceRequest): Boolean

  protected def isDisconnect(msg: NamespaceRequest): Boolean

  protected def encodePollResponse(responseNum: Int, toSend: List[ByteBuf], isFinal: Boolean): CustomHttpResponder

  protected def noOpResponse: CustomHttpResponder

  protected def segmentLostResponse: CustomHttpResponder

  protected def decodeMessage(encoded: ByteBuf): ByteBuf

  protected def processCompleteMessage(mess: ByteBuf): Unit = processCompleteDecodedMessage(decodeMessage(mess))

  private def handleNewPoll(writer: PipelinedChannelWriter, requestSerial: Int): Unit = {
    // Write the buffer data to a new poll or close an invalid poll
    // This needs to be atomic (lock), to avoid having multiple polls (closing the old ones) on concurrent poll requests

    val releasedPollsAndData = currentRequestLock {
      var tupleList = List.empty[(PipelinedChannelWriter, List[ByteBuf])]

      // currentRequestLock is taken first and outgoingLock inside it; sendInternal takes
      // outgoingLock alone, so the two never nest in the other order.
      var pendingDataPacket = clearAndGetPendingDataPacket()

      // We've received a poll, possibly replacing an existing one that we'll now release. If we still have not
      // removed a poll and there are no queued data packets, we'll wait until data needs to be sent before releasing
      // an available poll
      if (currentWriter != null) {
        // An already held poll is always released here, taking all pending data, so at most one
        // poll is ever held.
        tupleList = (currentWriter, pendingDataPacket) :: tupleList
        pendingDataPacket = List.empty
      }

      // The new poll is answered at once when data is still pending (only possible when no older
      // poll was held), when its serial is below one already seen, or when the transport is
      // closed; otherwise it is held until data arrives. For example, with a held poll and pending
      // [a, b], the held poll gets [a, b] and the new poll becomes the held one.
      if (pendingDataPacket.nonEmpty || requestSerial < maxRequestSerial || !isOpen) {
        tupleList = (writer, pendingDataPacket) :: tupleList
        currentWriter = null
      } else {
        currentWriter = writer
      }

      if (requestSerial > maxRequestSerial) {
        maxRequestSerial = requestSerial
      }

      tupleList
    }

    releasedPollsAndData.foreach(t => returnPendingData(t._1, t._2))
  }

  private[this] def returnPendingData(writer: PipelinedChannelWriter, data: List[ByteBuf]) = {
    // Once closed, this is the last response on the poll: it is marked final and the disconnect
    // callback runs before it is written.
    val resp = if (!isOpen) {
      DiagnosticLogger.log("[lpid=" + id + "] Last of data sent.  Removing connection.")
      onDisconnect(this)
      getPendingDataResponse(data, isFinal = true)
    } else {
      getPendingDataResponse(data)
    }
    // Sending a response counts as activity for timedOut.
    keepAlive()
    realtimeClient.stats.logRealtimeResponseSize(data.map(_.readableBytes).sum)
    writer.writeAndFinish(resp)
  }

  private[this] def getPendingDataResponse(data: List[ByteBuf], isFinal: Boolean = false): CustomHttpResponder = {
    // Every response, including empty and final ones, takes the next number, starting at 0.
    val respNum = currentResponseNumber.getAndIncrement
    // Restores queue order: sending a then b stores List(b, a), and the response carries a, b.
    encodePollResponse(respNum, data.reverse, isFinal)
  }

  /**
   * Clear the outgoing packet queue and return its previous contents
   */
  private[this] def clearAndGetPendingDataPacket(): List[ByteBuf] =
    outgoingLock {
      val retVal = pendingDataList
      pendingDataList = List.empty
      retVal
    }

  protected def sendInternal(message: OutboundMessage, encodedMessage: Try[ByteBuf]): Unit = {
    // Data sent after the transport stops being open is dropped without being queued.
    if (isOpen) {
      encodedMessage match {
        case Success(data) =>
          outgoingLock {
            // Queue data
            pendingDataList = data :: pendingDataList
          }
          releasePoll()

        case Failure(cause) =>
          val tooLarge = cause match {
            // An oversized payload can surface either directly or as the cause of a Jackson
            // mapping exception; both disconnect.
            case e: com.fasterxml.jackson.databind.JsonMappingException => e.getCause == MaximumPayloadSizeException
            case _ => false
          }
          if (tooLarge || cause == MaximumPayloadSizeException) {
            warn("Namespace: '" + realtimeClient.ns + "'. Tried to write too large of payload.")
            pipeline.fireChannelRead(Disconnected)
          } else {
            // possiblyTruncate to avoid logging the entire message
            val failedMessage = StringHelpers.possiblyTruncate1k(message.toString)
            error("Namespace: " + realtimeClient.ns + " Failed to encode lp message: " + failedMessage, cause);
            pipeline.fireChannelRead(Disconnected)
          }
      }
    }
  }

  /**
   * Clear the current poll request without responding to or closing it.
   */
  def clearPoll(): PipelinedChannelWriter = waitForEventLoop(clearPollInternal())

  private[this] def clearPollInternal(): PipelinedChannelWriter =
    currentRequestLock {
      val curWriter = currentWriter
      currentWriter = null
      curWriter
    }

  /**
   * Release the current poll request, sending any pending data.
   */
  def releasePoll(): Unit = inEventLoop(releasePollInternal())

  private[this] def releasePollInternal(): Unit = {
    val releasedPoll = clearPoll()

    // If we have a poll, respond on it with whatever data is pending.
    if (releasedPoll != null) {
      val pendingData = clearAndGetPendingDataPacket()
      returnPendingData(releasedPoll, pendingData)
    }
  }

  /**
   * Checks the health of the transport and closes the connection if unhealthy.
   *
   * The connection is unhealthy if a segment was missed more than MISSED_SEGMENT_TIMEOUT ms ago,
   * or if it has timed out waiting for a request from the client (TIMEOUT_GRACE_PERIOD).
   */
  def closeIfNotHealthy(): Unit = {
    inEventLoop {
      if (segmentLost) {
        closeUnhealthy(segmentLostResponse)
      } else if (timedOut) {
        closeUnhealthy(noOpResponse)
      }
    }
  }

  @VisibleForTesting
  private[longpolling] def closeUnhealthy(httpResponse: CustomHttpResponder): Unit = {
    inEventLoop {
      DiagnosticLogger.log("[lpid=" + id + "] Connection is unhealthy.")
      if (currentWriter != null) {
        // The response is only written here; the Disconnected event below finishes the poll
        // through lockedCloseTransport.
        currentWriter.write(httpResponse)
      }
      pipeline.fireChannelRead(Disconnected)
    }
  }

  private[this] def segmentLost: Boolean = {
    val now = System.currentTimeMillis
    // NO_MISSED_SEGMENTS means no gap is pending; otherwise a gap older than
    // MISSED_SEGMENT_TIMEOUT ms counts as lost.
    lastMissedSegmentTime != NO_MISSED_SEGMENTS && lastMissedSegmentTime < now - MISSED_SEGMENT_TIMEOUT
  }

  private[this] def timedOut: Boolean = {
    val now = System.currentTimeMillis
    // With a grace period of 30000 and the last activity at t=0, this becomes true once now passes
    // 30000.
    lastKeepAliveTime < now - TIMEOUT_GRACE_PERIOD
  }

  /**
   * Closes the transport and marks it as closed.
   */
  private[this] def lockedCloseTransport(ctx: ChannelHandlerContext): Unit = {
    // Disconnected and Close can both arrive; the compare-and-set makes only the first one run the
    // callback and close the channel.
    if (isClosed.compareAndSet(false, true)) {
      currentRequestLock {
        onDisconnect(this)
        ctx.close()
        // Release any waiting long-polls
        if (currentWriter != null) {
          // A held poll is finished without a body so the client's request does not hang.
          currentWriter.finish()
          currentWriter = null
        }
      }
    }
  }

  protected def shutdownInternal(): Unit = {
    pipeline.fireChannelRead(Close)
  }

  /**
   * remoteAddr is not used; only the password is compared.
   */
  def auth(passwd: String, remoteAddr: SocketAddress): Boolean = SecurityHelpers.secureCompare(passwd, password)

  override def toString(): String = "LP Client " + id
}

sealed trait PollingMessage

case class NewPoll(writer: PipelinedChannelWriter, msg: NamespaceRequest) extends PollingMessage

case object Disconnected extends PollingMessage

case object Close extends PollingMessage
