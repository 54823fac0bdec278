/*
 * Writes each EventFlowPayload as one flat JSON object, so the wire shape is set here and not by
 * the case-class fields. Jackson asks findSerializer for each type it meets. That method returns
 * the nested Serializer for the payload class and its subclasses. Serializer writes the fixed
 * fields itself and leaves nested maps and values to the provider's default serializers.
 */
package com.firebase.util.triggers.format

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind._
import com.fasterxml.jackson.databind.ser.Serializers
import com.fasterxml.jackson.databind.ser.std.StdSerializer

object EventFlowPayloadSerializer extends Serializers.Base {

  private val EventFlowPayloadClass = classOf[EventFlowPayload]

  object Serializer extends StdSerializer[EventFlowPayload](EventFlowPayloadClass) {

    /**
     * Field order is fixed: eventType, params, auth, domain, data, resource, timestamp, eventId.
     * eventType is written as its name, and the last three are written as plain strings.
     */
    override def serialize(value: EventFlowPayload, gen: JsonGenerator, provider: SerializerProvider) {
      gen.writeStartObject()

      gen.writeFieldName("eventType")
      gen.writeString(value.sharedPayload.eventType.name)

      gen.writeFieldName("params")
      provider.defaultSerializeValue(value.sharedPayload.parameters, gen)

      gen.writeFieldName("auth")
      provider.defaultSerializeValue(value.sharedPayload.auth.toMap, gen)

      gen.writeFieldName("domain")
      provider.defaultSerializeValue(value.domain, gen)

      gen.writeFieldName("data")
      provider.defaultSerializeValue(value.sharedPayload.data, gen)

      gen.writeFieldName("resource")
      gen.writeString(value.sharedPayload.resource)

      gen.writeFieldName("timestamp")
      gen.writeString(value.sharedPayload.timestamp)

      gen.writeFieldName("eventId")
      gen.writeString(value.sharedPayload.eventId)

      gen.writeEndObject()
    }

  }

  override def findSerializer(config: SerializationConfig, `type`: JavaType, beanDesc: BeanDescription): JsonSerializer[EventFlowPayload] = {
    // Returning null tells Jackson this provider does not handle the type, so its search for a
    // serializer goes on.
    if (EventFlowPayloadClass.isAssignableFrom(`type`.getRawClass)) {
      Serializer
    } else {
      null
    }
  }

}
