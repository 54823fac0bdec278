/*
 * Routes log calls through a thread-scoped current logger held in a DynamicVariable. Code run
 * inside withLogger for the "test" namespace logs at info or error level, with the remote address
 * as a prefix. Everywhere else the default no-op logger drops messages, and because the parameters
 * are by-name the message text is never built.
 */
package com.firebase.server.realtime.logging

import com.firebase.server.router.decoder.DecodedRequest
import com.firebase.util.logging.Logging

import java.net.SocketAddress

import scala.util.DynamicVariable

/**
  * This is a facility for in-context logging. It's currently used to log events for every connection to a test namespace.
  */
object DiagnosticLogger {

  private final val TEST_NAMESPACE = "test"
  /**
   * withValue restores the previous logger when its block exits, so nested withLogger calls unwind
   * correctly.
   */
  private val currentLogger       = new DynamicVariable[Logger](NoOpDiagnosticLogger)

  trait Logger {
    def log(str: => String): Unit
    def log(str: => String, e: => Throwable): Unit
  }

  object NoOpDiagnosticLogger extends Logger {
    override def log(str: => String) = {}
    override def log(str: => String, e: => Throwable) = {}
  }

  /**
   * Only a namespace equal to "test" installs a logger; any other namespace runs thunk under
   * whatever logger is already current. A throwable is logged with the address and then rethrown
   * unchanged.
   */
  def withLogger[S](namespace: String, address: SocketAddress)(thunk: => S): S = {
    val isTestNamespace = namespace == TEST_NAMESPACE
    if (isTestNamespace) {
      val logger = new DiagnosticLogger(address)
      currentLogger.withValue(logger) {
        try {
          thunk
        }
        catch {
          case t: Throwable =>
            log("Uncaught exception occurred.", t)
            throw t
        }
      }
    } else {
      thunk
    }
  }

  def log(str: => String) : Unit = {
    currentLogger.value.log(str)
  }

  def log(str: => String, e: => Throwable) : Unit = {
    currentLogger.value.log(str, e)
  }

  /**
   * Logs the HTTP method and URI, for example "GET /path".
   */
  def log(req: DecodedRequest): Unit = {
    val request = req.request
    log(request.getMethod + " " + request.getUri)
  }

  class DiagnosticLogger(remoteAddress: SocketAddress) extends Logger with Logging {
    override def log(str: => String) : Unit = {
      info(remoteAddress.toString + ": " + str)
    }

    override def log(str: => String, e: => Throwable) : Unit = {
      error(remoteAddress.toString + ": " + str, e)
    }
  }
}
