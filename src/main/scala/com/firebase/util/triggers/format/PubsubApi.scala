/*
 * Publish requests hold a list of byte-array messages whose attributes default to empty.
 */
package com.firebase.util.triggers.format

object PubsubApi {

  case class PubsubMessage(data: Array[Byte], attributes: Map[String, String] = Map.empty)
  case class PublishRequest(messages: List[PubsubMessage])
}
