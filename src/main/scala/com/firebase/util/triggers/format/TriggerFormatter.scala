/*
 * Turns a FunctionPayload into a Pub/Sub message, picking one of two encodings by the event type's
 * eventarc flag. Eventarc events get a typed data/delta JSON body plus CloudEvents ce-* attributes
 * built from the API host, domain and location. Other events are wrapped in EventFlowPayload and
 * rendered through the shared encoder with the custom serializer. Encoding failures come back as a
 * failed Try.
 */
package com.firebase.util.triggers.format

import com.firebase.util.encoding.json.JSONEncoder
import com.firebase.util.triggers.FunctionPayload
import com.firebase.util.triggers.format.PubsubApi.PubsubMessage

import scala.util.Try

case class TriggerFormatter(rtdbApi: String, domain: String, location: String) {

  /**
   * For rtdbApi "api", location "loc" and namespace "ns", ce-source becomes
   * "//api/projects/_/locations/loc/instances/ns". ce-subject puts "refs/" in front of the path.
   */
  private def cloudEventAttributes(payload: FunctionPayload): Map[String, String] = {
    Map(
      "ce-id" -> payload.sharedPayload.eventId,
      "ce-source" -> s"//${rtdbApi}/projects/_/locations/${location}/instances/${payload.namespace}",
      "ce-subject" -> s"refs/${payload.sharedPayload.path}",
      "ce-specversion" -> "1.0",
      "ce-type" -> payload.sharedPayload.eventType.name,
      "ce-datacontenttype" -> "application/json",
      "ce-time" -> payload.sharedPayload.timestamp,
      "ce-location" -> location,
      "ce-firebasedatabasehost" -> domain,
      "ce-instance" -> payload.namespace,
      "ce-ref" -> payload.sharedPayload.path
    )
  }

  def payload(
               payload: FunctionPayload
             ): Try[PubsubMessage] = {
    if (payload.sharedPayload.eventType.eventarc) {
      val body = Map(
        "@type" -> TriggerFormatter.EVENTARC_DATA_TYPE,
        "data" -> payload.sharedPayload.data.data,
        "delta" -> payload.sharedPayload.data.delta
      )
      TriggerFormatter.FUNCTIONS_JSON_ENCODER.renderTo[Array[Byte]](body)(JSONEncoder.ByteArrayRenderer)
        .map(PubsubMessage(_, cloudEventAttributes(payload)))
    } else {
      TriggerFormatter.FUNCTIONS_JSON_ENCODER
        .renderTo[Array[Byte]](EventFlowPayload(payload.sharedPayload, domain))(JSONEncoder.ByteArrayRenderer)
        .map(PubsubMessage(_))
    }
  }

}

object TriggerFormatter {

  /**
   * One encoder shared by every instance, carrying the module that gives EventFlowPayload its flat
   * JSON shape.
   */
  private val FUNCTIONS_JSON_ENCODER =
    JSONEncoder(extraModules = Set(EventFlowPayloadWireModule))
  val EVENTARC_DATA_TYPE = "type.googleapis.com/google.events.firebase.database.v1.ReferenceEventData"

}
