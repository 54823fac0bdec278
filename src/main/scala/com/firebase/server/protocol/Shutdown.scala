/*
 * Builds a connection message carrying a shutdown payload with the reason.
 */
package com.firebase.server.protocol

object Shutdown {
  def apply(reason: String): ConnectionMessage = {
    ConnectionMessage(ShutdownPayload(reason))
  }
}
