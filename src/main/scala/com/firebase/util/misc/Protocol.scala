/*
 * Enumerates the transport protocols, each carrying a wire name, and maps those names back to
 * their objects.
 */
package com.firebase.util.misc

import com.firebase.macros.Enumerator

/**
 * name is the lowercase, hyphenated string that fromString accepts.
 */
sealed abstract class Protocol(val name: String)

object Protocol extends Enumerator[Protocol] {
  case object Unspecified extends Protocol("unspecified")
  case object Websockets extends Protocol("websockets")
  case object LongPolling extends Protocol("long-polling")
  case object EventStreaming extends Protocol("event-streaming")
  case object RestHttp extends Protocol("rest-http")

  /**
   * Matching is exact and case-sensitive, so "Websockets" or "long_polling" gives None.
   */
  def fromString(name: String): Option[Protocol] = name match {
    case "unspecified" => Some(Unspecified)
    case "websockets" => Some(Websockets)
    case "long-polling" => Some(LongPolling)
    case "event-streaming" => Some(EventStreaming)
    case "rest-http" => Some(RestHttp)
    case _ => None
  }

}
