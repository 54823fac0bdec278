/*
 * Snapshot of a server's state with a reason and an Instant; toString prints the host's name
 * rather than the Hostname object.
 */
package com.firebase.core.persistence

import java.time.Instant

import com.firebase.core.util.Hostname

case class ServerStatus(server: Hostname, state: ServerState, reason: String, timestamp: Instant) {

  override def toString: String = {
    "Server: " + server.name + ", State: " + state + ", Reason: " + reason + ", Timestamp: " + timestamp
  }
}
