/*
 * Builds a connection message carrying an error payload with the given reason.
 */
package com.firebase.server.protocol

object FatalError {
  def apply(reason: String): ConnectionMessage = {
    ConnectionMessage(FatalErrorPayload(reason))
  }
}
