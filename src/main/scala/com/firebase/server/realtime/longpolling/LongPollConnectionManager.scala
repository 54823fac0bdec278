/*
 * Keeps a registry of long-polling transports keyed by an id that only increases.
 * createLongPollConnection adds an entry, and each connection is given onConnectionRemoved as its
 * removal callback. getLongPollConnection returns a transport only when its auth accepts the
 * password and address. A single background thread asks every registered transport to close if it
 * is unhealthy every 15 seconds. The file also builds the JavaScript command strings and fixed
 * responses sent to polling clients.
 */
package com.firebase.server.realtime.longpolling

import java.net.SocketAddress
import java.util.concurrent._
import java.util.concurrent.atomic.AtomicLong

import com.firebase.core.stats.GlobalStats
import com.firebase.server.realtime.RealtimeClient
import com.firebase.server.realtime.logging.DiagnosticLogger
import com.firebase.server.realtime.longpolling.messages.JavascriptResponder
import com.firebase.server.router.PipelinedChannelWriter
import com.firebase.util.collections.ConcurrentHashMap
import com.firebase.util.logging.Logging
import io.netty.handler.codec.http.HttpResponseStatus

object LongPollConnectionManager extends Logging {

  /*
   * Global connection ids only ever increase and are never reused.
   */
  private val _currentConnectionNumber: AtomicLong = new AtomicLong(0L)

  /**
   * Maps connection id to transport; an entry leaves only through onConnectionRemoved.
   */
  private val connectionHash = new ConcurrentHashMap[Long, PollingTransport]()

  /* How often to look for orphaned sessions (to kill) */
  private val LONGPOLL_CLEANUP_INTERVAL: Int = 15000

  /**
   * A one-thread pool, so two cleanup passes never run at the same time, even if one pass overruns
   * the interval.
   */
  private[this] val timer = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
    def newThread(r: Runnable): Thread = {
      return new Thread(r, "LongPollCleanupThread")
    }
  })

  // The first pass runs 15000 ms after the object is initialised, then every 15000 ms.
  timer.scheduleAtFixedRate(() => cleanupOldConnections(),
    LONGPOLL_CLEANUP_INTERVAL, LONGPOLL_CLEANUP_INTERVAL,
    TimeUnit.MILLISECONDS)

  GlobalStats.addLongPollConnectionsCountGauge(() => LongPollConnectionManager.size())

  /**
    * @param id        connection identfier
    * @param password  connection password used for authorization
    * @param remoteAddr Address of a remote client
    */
  def getLongPollConnection(id: Long, password: String, remoteAddr: SocketAddress): Option[PollingTransport] = {
    // An unknown id and a failed auth both yield None; only the diagnostic log tells them apart.
    connectionHash.get(id) match {
      case None =>
        DiagnosticLogger.log("[lpid=" + id+ "] No such connection id.")
        None
      case Some(conn) =>
        if (conn.auth(password, remoteAddr)) {
          Some(conn)
        } else {
          DiagnosticLogger.log("[lpid=" + id + "] Auth failed.")
          None
        }

    }
  }

  def createLongPollConnection(callbackId: Option[Integer],
                               writer: PipelinedChannelWriter,
                               realtimeClient: RealtimeClient): PollingTransport = {
    // incrementAndGet starts the ids at 1, so 0 is never issued.
    val connId: Long = _currentConnectionNumber.incrementAndGet
    val conn = new BrowserPollingConnection(connId,
                                            callbackId,
                                            conn => onConnectionRemoved(conn),
                                            writer,
                                            realtimeClient)
    DiagnosticLogger.log("Adding polling client: " + conn)
    connectionHash.put(connId, conn)
    conn
  }

  def  onConnectionRemoved(conn: PollingTransport): Unit = {
    DiagnosticLogger.log("Removing polling client: " + conn)
    connectionHash.remove(conn.id)
  }

  def size(): Int = connectionHash.size

  private def cleanupOldConnections() {
    GlobalStats.timeLongPollCleanup({
      // Catching Throwable keeps the schedule alive, because scheduleAtFixedRate cancels all later
      // runs after a task throws. An exception still ends the rest of the current pass.
      try {
        connectionHash.values.foreach((pollingTransport: PollingTransport) => {
          val namespace = pollingTransport.realtimeClient.ns.hostname.name
          // Wrapping each check in withLogger gives test-namespace connections address-prefixed
          // logs during the health check.
          DiagnosticLogger.withLogger(namespace, pollingTransport.theRemoteAddr) {
            pollingTransport.closeIfNotHealthy()
          }
        })
      } catch {
        case t: Throwable =>
          error("Caught exception cleaning up long poll connections", t)
      }
    })
  }

  final val noOpResponse = new JavascriptResponder("<!-- -->")

  /**
   * Sent with status 408 (REQUEST_TIMEOUT).
   */
  final val segmentLostResponse = new JavascriptResponder("<!-- Segment Lost -->", Some(HttpResponseStatus.REQUEST_TIMEOUT))

  /**
   * Example: CloseCommand() gives "pLPCommand('close');\n", and CloseCommand(Some(5)) gives
   * "pLPCommand('close',5);\n".
   */
  def CloseCommand(maxResponse: Option[Int] = None) = Constants.LONGPOLL_COMMAND_CB_NAME + "('" + Constants.LONGPOLL_CLOSE_COMMAND + "'" + (maxResponse match {
    case None => ""
    case Some(respNum) => "," + respNum
  }) + ");\n"
  /**
   * Example: StartCommand(7, "abc") gives "pLPCommand('start','7','abc');\n".
   */
  def StartCommand(id: Long, password: String) = Constants.LONGPOLL_COMMAND_CB_NAME + "('" + Constants.LONGPOLL_START_PARAM + "','" + id + "','" + password + "');\n"

  /**
   * Editing LONGPOLL_COMMAND_CB_NAME, LONGPOLL_START_PARAM or LONGPOLL_CLOSE_COMMAND changes the
   * text of every command that CloseCommand and StartCommand build.
   */
  object Constants {

    val DISCONN_PARAM: String = "disconn"

    val DISCONN_FRAME_REQUEST_PARAM: String = "dframe"

    val LONGPOLL_START_PARAM: String = "start"

    val LONGPOLL_CLOSE_COMMAND: String = "close"

    val LONGPOLL_COMMAND_CB_NAME: String = "pLPCommand"

    val LONGPOLL_ID_PARAM: String = "id"

    val LONGPOLL_PW_PARAM: String = "pw"

    val LONGPOLL_SERIAL_PARAM: String = "ser"

    val LONGPOLL_CALLBACK_ID_PARAM: String = "cb"

    val LONGPOLL_SEGMENT_NUM_PARAM: String = "seg"

    val LONGPOLL_SEGMENTS_IN_PACKET: String = "ts"

    val LONGPOLL_DATA_PARAM: String = "d"

    val LONGPOLL_SHUTDOWN_COMMAND = "shutdown"

    val LONGPOLL_PROTO_VER_PARAM: String = "v"

    val LONGPOLL_DATA_CB_NAME = "pRTLPCB"
  }

}
