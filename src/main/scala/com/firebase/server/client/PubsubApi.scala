/*
 * Defines the Pub/Sub host, which has no explicit port, and the publish request and message
 * shapes.
 */
package com.firebase.server.client

import com.firebase.core.util.QualifiedHostname

object PubsubApi {

  final val HOST = new QualifiedHostname("pubsub.googleapis.com", None)

  case class PubsubMessage(data: Array[Byte])
  case class PublishRequest(messages: List[PubsubMessage])

}
