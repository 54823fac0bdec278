package com.firebase.server.realtime

import java.net.SocketAddress
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.{AtomicBoolean, AtomicInteger}

import com.firebase.core.metadata.NamespaceId
import com.firebase.core.namespace.client.OutboundConnection.OutboundRealtimeConnection
import com.firebase.core.namespace.client.OutboundDataMessage
import com.firebase.core.stats.NamespaceStats
import com.firebase.core.util.{ClientInfo, HostInfo, QualifiedHostname}
import com.firebase.server.protocol._
import com.firebase.util.logging.Logging
import com.firebase.util.misc.Protocol
import com.firebase.util.validate._
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.databind.JsonMappingException
import io.netty.buffer.ByteBuf
import scala.concurrent.duration._
import scala.util.{Try, Failure, Success}

object RealtimeClient extends Logging {

  type TransportFn = (RealtimeClient => Transport)

  /**
   * An atomic counter to acquire unique IDs for logging errors
   */
  private val _nextErrorId = new AtomicInteger(0)

  /**
   * Ids start at 1 and are shared by every client in the process. After Int.MaxValue the counter
   * wraps to negative values, so ids are unique only until then.
   */
  private[realtime] def nextErrorId() = {
    _nextErrorId.incrementAndGet()
  }

}


class RealtimeClient(val stats: NamespaceStats, private[realtime] val sessionId: String, override val clientInfo: ClientInfo,
                     val clientId: Int, sessionMap: SessionMap, hostInfo: HostInfo)
  extends OutboundRealtimeConnection with Logging {

  debug("ClientId[" + clientId + "]: Connection opened.")

  @volatile private[this] var _isConnected = false
  private[this] var activeTransport: Transport = null
  private[this] var currentRx: Transport = null
  private[this] var currentTx: Transport = null

  private[this] var transportSwitcher: TransportSwitcher = null
  private[this] val transportLock = new Object()
  private[this] val inboundMessages = new ConcurrentLinkedQueue[RealtimeMessage]
  private[this] val dataClosed = new AtomicBoolean(false)
  private[this] var maybeDataClient = Option.empty[DataClient]


  private[realtime] def onInitialTransport(transport: Transport) = {
    activeTransport = transport
    currentRx = transport
    currentTx = transport
    _isConnected = true
  }
  
  private[realtime] def onConnected(dataClient: DataClient) {
    // Flush any messages that we may have enqueued so far.
    
    synchronized {
      maybeDataClient = Some(dataClient)
    }
    // This relies on onInitialTransport having set currentTx, because sendInternal reads it
    // without a null check. The hello is sent before the queue is flushed.
    sendInternal(ServerHello(Transport.PROTOCOL_VERSION.toString, sessionId, hostInfo))
    flushQueue()
  }
  
   def ns: NamespaceId = {
    return stats.ns
  }

   def isConnected: Boolean =  _isConnected
  

   def remoteAddress: SocketAddress = clientInfo.remoteAddress
  
  /**
   * Called upon receipt of a new realtime connection.  Will cause
   * the Transport instance to start a TransportSwitcher lifecycle
   * @param transport The newly-opened transport
   */
  def onNewTransport(transport: Transport) {

    transportLock synchronized {
      // Only one switch may be pending at a time, so a newer transport always replaces an
      // unfinished switch.
      if (transportSwitcher != null) {
        cancelTransportSwitch()
      }

      if (isConnected) {
        transportSwitcher = new TransportSwitcher(transport, this)
        transportSwitcher.start()
      } else {
        // The session has already shut down, so the new transport is not kept.
        transport.close()
      }
    }

    // This runs outside transportLock because cancelling a switch may have queued CloseClient.
    flushQueue()
  }

  /**
   * Callers must hold transportLock.
   */
  private def cancelTransportSwitch() {
    transportSwitcher.recordSwitchCancelled()
    transportSwitcher.transport.close()

    if (transportSwitcher.isTargetTransport(currentTx) || transportSwitcher.isTargetTransport(currentRx)) {
      //If our switch has start sending/receiving messages, then we cannot just cleanup the transport,
      //and for safety we close the connection.

      transportSwitcher = null
      lockedClose()
    }

    transportSwitcher = null
  }

  sealed trait SendResult

  case object SendSuccess extends SendResult

  case object FailTransportChanged extends SendResult

  case object FailNotConnected extends SendResult

  override def send(msg: OutboundDataMessage): Unit = {
    sendInternal(DataMessage(msg))
  }
  
  /**
   * Encoding happens outside transportLock, so currentTx may change before the send. In that case
   * the message is encoded again with the new transport. The loop ends on success or when
   * disconnected, and a message sent while disconnected is dropped without notice.
   */
  private[this] def sendInternal(msg: OutboundMessage) {

    var sendStatus: SendResult = FailTransportChanged

    while (sendStatus == FailTransportChanged) {
      val tx = currentTx
      val encoded = tx.encode(msg)
      sendStatus = sendInternalPrerendered(msg, encoded, tx)
    }
  }

  
  /**
   * Attempt to send a message, assuming an optimistic case where the transport used for encoding the message is still valid
   * upon attempting the send (which will be the case most of the time).
   * @param msg The message to be sent
   * @param encodedMessage The encoded version of `msg`
   * @param transport The transport object used for encoding `msg`
   * @return A `SendResult` value, indicating send success if the encoded
   *         transport object was valid and the send was therefore successful, or indicating send failure otherwise.
   */
  private[this] def sendInternalPrerendered(msg: OutboundMessage, encodedMessage: Try[ByteBuf], transport: Transport): SendResult = {

    // The transport check and the send must happen under the same lock. Otherwise a switch could
    // slip in between and the message would go out on a retired transport.
    transportLock synchronized {
      if (!isConnected) {
        FailNotConnected
      } else if (!currentTx.equals(transport)) {
        FailTransportChanged
      } else {
        transport.send(msg, encodedMessage)
        SendSuccess
      }
    }
  }
  
  def onTxSwitch(transport: Transport) {
    transportLock synchronized {

      // EndTransmission goes out on the old transport before currentTx moves. After that, nothing
      // else is sent on it.
      currentTx.send(ConnectionMessage.EndTransmission)

      val oldTransport = currentTx
      currentTx = transport

      tryTransportCleanup(oldTransport)
    }
  }
  
  private def shutdown(): Unit = {
    transportLock.synchronized {
      if (isConnected) {
        _isConnected = false

        debug("ClientId[" + clientId + "]: Connection closed.")

        activeTransport.close()
        if (transportSwitcher != null) {
          transportSwitcher.transport.close()
          transportSwitcher.recordSwitchCancelled()
          transportSwitcher = null
        }
        sessionMap.remove(sessionId)
      }
    }
  }

  override def reset(owner: QualifiedHostname) {
    sendInternal(Reset(owner))
    lockedClose()
    flushQueue()
  }

  override def shutdownClient(reason: String) {
    sendInternal(Shutdown(reason))
    lockedClose()
    flushQueue()
  }
  
  def onRxSwitch(transport: Transport) {
    val oldTransport = currentRx
    currentRx = transport

    // Messages the switcher buffered from the target transport are moved into inboundMessages so
    // they are delivered in order.
    if (currentRx != null && transportSwitcher != null) {
      transportSwitcher.flushQueue(inboundMessages)
    }

    if (oldTransport != null) {
      tryTransportCleanup(oldTransport)
    }
  }
  
  /**
   * This function checks whether a given transport should be closed, because it is no longer the current read-connection or
   * write-connection AND it is not responsible for an ongoing transport switch. If this function finds a candidate to be closed,
   * it will assume that the candidate was the old transport from an ongoing transport switch, and complete the transport switch
   * @param candidate The transport to be checked.
   */
  private def tryTransportCleanup(candidate: Transport) {

    // This assumes a switch is in progress whenever the candidate is neither currentTx nor
    // currentRx, because transportSwitcher is used without a null check.
    if (!candidate.equals(currentTx) && !candidate.equals(currentRx)) {
      activeTransport = currentTx
      transportSwitcher.recordSwitchComplete()
      transportSwitcher = null
      candidate.close()
    }
  }
  
  def close() {
    lockedClose()
    flushQueue()
  }

  private def lockedClose() {
    shutdown()

    // shutdown() is already guarded by isConnected. This compare-and-set also ensures only one
    // CloseClient is queued, even if close, reset, shutdownClient and transport events all reach
    // here.
    if (dataClosed.compareAndSet(false, true)) {
      val protocol = if (currentRx != null) {
        currentRx.protocol
      }
      else {
        Protocol.Unspecified
      }
      inboundMessages.add(CloseClient(protocol))
    }
  }
  
  private def onPrimaryConnectionMessage(msg: ConnectionBody) {
    msg match {
      case _: ClientEndTransmission =>
        // An EndTransmission with no switch in progress ends the session.
        if (transportSwitcher != null) {
          transportSwitcher.handleEndTransmission()
        } else lockedClose()
      case other: ConnectionBody =>
        error("Unexpected control message on primary connection: " + other.getClass())
        lockedClose()
    }
  }

  private[this] def onConnectionMessage(transport: Transport, msg: IncomingConnectionMessage) {

    msg.connectionBody match {
      // Pings are answered on whatever transport they arrive on, without the lock or a check that
      // the transport is current.
      case _: ClientPing =>
        transport.send(ConnectionMessage.Pong)
      case _ =>
        transportLock synchronized {
          if (transport.equals(currentRx)) {
            onPrimaryConnectionMessage(msg.connectionBody)
          } else if (transportSwitcher != null && transportSwitcher.isTargetTransport(transport)) {
            transportSwitcher.onMessage(msg)
          } else {
            transport.close()
          }
        }
    }

    flushQueue()
  }

  private[this] def onDataMessage(transport: Transport, dataMessage: IncomingDataMessage) {

    transportLock synchronized {
      if (transport.equals(currentRx)) {
        inboundMessages.add(WireProtocolDataMessage(dataMessage, transport.protocol))
      } else if (transportSwitcher != null && transportSwitcher.isTargetTransport(transport)) {
        // Data from the switch target is tagged with the protocol of the current read transport,
        // not the protocol of the target.
        val protocol = if (currentRx != null) {
          currentRx.protocol
        }
        else {
          Protocol.Unspecified
        }
        transportSwitcher.onDataMessage(WireProtocolDataMessage(dataMessage, protocol))
      } else {
        transport.close()
      }
    }
    flushQueue()
  }

  private[this] def flushQueue() {

    // This locks on this, not transportLock, so delivery to the DataClient never runs inside
    // transportLock. Messages stay queued until onConnected supplies a DataClient.
    synchronized {
      maybeDataClient.foreach { dataClient =>
        while (!inboundMessages.isEmpty) {
          val message = inboundMessages.poll()

          message match {
            case CloseClient(protocol) =>
              dataClient.onConnectionClosed(protocol)
              // Anything queued after CloseClient is discarded, so the DataClient sees nothing
              // after the close.
              inboundMessages.clear()
            case WireProtocolDataMessage(msg, protocol) =>
              dataClient.onDataMessage(msg, protocol)

          }
        }
      }
    }

  }
  
  def onConnectionClosed(transport: Transport) {
    transportLock synchronized {
      // A transport that is neither primary nor the switch target is ignored.
      if (transport.equals(currentRx) || transport.equals(currentTx)) {
        //Currently, we consider one of the "primary" connections closing to signal the end of the client session
        lockedClose()
      } else if (transportSwitcher != null && transportSwitcher.isTargetTransport(transport)) {
        cancelTransportSwitch()
      }
    }
    flushQueue()
  }
  
  def onMessageReceived(transport: Transport, message: Try[IncomingMessage]) {

    message match {
      case Success(incoming) =>
        incoming.d match {
          case t: IncomingDataMessage =>
            onDataMessage(transport, t)
          case t: IncomingConnectionMessage =>
            onConnectionMessage(transport, t)
        }
      case Failure(e: ValidationException) => {
        val errorId = RealtimeClient.nextErrorId()
        // The same errorId goes into both the client's FatalError and the log line, so the two can
        // be matched.
        val errorMessage = "ClientId[" + clientId + "]:ErrorId[" + errorId + "]: Validation error on incoming message"
        this.stats.doOncePer(10.minutes, warn(errorMessage, e), "UdjpcR+C48ovga0vW/7tU0q4vBw=")
        sendInternal(FatalError(errorMessage))
      }

      case Failure(e: Throwable) => {
        val errorId = RealtimeClient.nextErrorId()
        // The exception text and namespace go only into the log. The client receives errorMessage
        // alone.
        val exceptionMessage = if (e.getMessage == null) "" else ". " + e.getMessage()
        val errorMessage = "ClientId[" + clientId + "]:ErrorId[" + errorId + "]: Error on incoming message"
        val logErrorMessage = errorMessage + exceptionMessage + " Namespace:" + ns
        e match {
          case e: MaximumDepthSizeException => warn(logErrorMessage, e)
          case e: MaximumPathLengthException => warn(logErrorMessage, e)
          case InvalidQueryBoundsException => warn(logErrorMessage, e)
          case e: JsonParseException => this.stats.doOncePer(5.minutes, warn(logErrorMessage), "ySX93bzJbnVfF5e51RbcUeD0pv8=")
          case e: JsonMappingException => this.stats.doOncePer(5.minutes, warn(logErrorMessage), "ySX93bzJbnVfF5e51RbcUeD0pv8=")
          case _ => warn(logErrorMessage, e)
        }
        sendInternal(FatalError(errorMessage))
      }
    }

  }

}

sealed private[realtime] trait RealtimeMessage 

private[realtime] case class WireProtocolDataMessage(val msg: IncomingDataMessage, val protocol: Protocol) extends RealtimeMessage 

private[realtime] case class CloseClient(val protocol: Protocol) extends RealtimeMessage
