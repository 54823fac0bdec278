package com.firebase.server.realtime

import java.util.concurrent.ConcurrentLinkedQueue

import com.firebase.core.stats.GlobalStats
import com.firebase.server.protocol.{ClientSwitchAck, ConnectionMessage, IncomingConnectionMessage}

/**
 * Once we've negotiated all the details to switch protocols, start sending messages to the client
 * on the new protocol. Then wait until the client tells us that they're done sending on the old
 * protocol, and then switch.
 */
class TransportSwitcher(theTransport: Transport, realtimeClient: RealtimeClient) {
  val transport = theTransport
  val pendingDataMessage = new ConcurrentLinkedQueue[WireProtocolDataMessage]()
  private var ackRecvd = false
  private var endRecvd = false
  private val startTime = System.currentTimeMillis()

  GlobalStats.logTransportSwitchStarted()

  def start() {
    transport.send(ConnectionMessage.SwitchAck)
  }

  def isTargetTransport(other: Transport): Boolean = transport.equals(other)

  def onMessage(message: IncomingConnectionMessage) {
    message.connectionBody match {
      case ClientSwitchAck() => handleAck()
      // Only a switch ack is handled here. Any other connection message throws.
      case _ => throw new Exception("Not yet implemented")
    }
  }

  def onDataMessage(message: WireProtocolDataMessage) {
    pendingDataMessage.add(message)
  }

  /**
   * Pending data messages move onto inboundQueue in arrival order.
   */
  def flushQueue(inboundQueue: ConcurrentLinkedQueue[RealtimeMessage]) {
    inboundQueue.addAll(pendingDataMessage)
    pendingDataMessage.clear()
  }

  /**
   * Ack and end may arrive in either order. The lock and the flags make each handler act only
   * once.
   */
  def handleEndTransmission() {
    this.synchronized {
      if (endRecvd) return
      endRecvd = true

      // Has a successful 'ack' already been received on this transport?
      if (ackRecvd) {
        // Inform the server that it should route all pending messages on this transport
        realtimeClient.onRxSwitch(transport)
      } else {
        // The switch has been cancelled.  Inform the server that any pending messages intended to be sent over
        // this transport are now inactive
        realtimeClient.onRxSwitch(null)
      }
    }
  }

  private def handleAck() {
    this.synchronized {
      if (ackRecvd) return
      ackRecvd = true
      realtimeClient.onTxSwitch(transport)
      // If end came first, onRxSwitch(null) was already sent, and this call then routes to the new
      // transport.
      if (endRecvd) realtimeClient.onRxSwitch(transport)
    }
  }

  def recordSwitchCancelled() {
    GlobalStats.logFailedTransportSwitch()
  }

  def recordSwitchComplete() {
    val switchLength = System.currentTimeMillis() - startTime
    // The duration is cut to Int milliseconds.
    GlobalStats.logTransportSwitch(switchLength.toInt)
  }
}
