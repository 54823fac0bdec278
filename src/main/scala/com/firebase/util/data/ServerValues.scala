/*
 * Names the server-value keys and formats epoch milliseconds as RFC 3339 text through protobuf
 * Timestamps.
 */
package com.firebase.util.data

import com.google.protobuf.util.Timestamps

object ServerValues {
  val NAME_SUBKEY_SERVERVALUE = ".sv"
  val TIMESTAMP = "timestamp"
  val INCREMENT = "increment"

  def millisToRFC3339(millis: Long): String = {
    Timestamps.toString(Timestamps.fromMillis(millis))
  }
}
