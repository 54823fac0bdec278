/*
 * Plugs a custom JSON writer for EventFlowPayload into Jackson. findSerializer hands back the
 * nested Serializer when the requested type is EventFlowPayload or a subtype. Otherwise it returns
 * null, so Jackson goes on to other serializer sources. The writer turns each payload into one
 * flat JSON object with a fixed key order, drawing on the shared payload plus its domain.
 */
package com.firebase.util.triggers

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind._
import com.fasterxml.jackson.databind.ser.Serializers.Base
import com.fasterxml.jackson.databind.ser.std.StdSerializer

object EventFlowPayloadSerializer extends Base {

  private val EventFlowPayloadClass = classOf[EventFlowPayload]

  override def findSerializer(config: SerializationConfig,
                              `type`: JavaType,
                              beanDesc: BeanDescription): JsonSerializer[EventFlowPayload] = {
    // isAssignableFrom lets subclasses of EventFlowPayload reuse this writer.
    if (EventFlowPayloadClass.isAssignableFrom(`type`.getRawClass)) Serializer
    else null
  }

  private[triggers] object Serializer extends StdSerializer[EventFlowPayload](EventFlowPayloadClass) {
    override def serialize(value: EventFlowPayload,
                           gen: JsonGenerator,
                           provider: SerializerProvider): Unit = {
      gen.writeStartObject()

      gen.writeFieldName("eventType")
      gen.writeString(value.sharedPayload.eventType.name)

      gen.writeFieldName("params")
      // Params, auth (converted to a map), domain and data go through the provider so Jackson
      // picks serializers for their runtime types, while the remaining fields are written as plain
      // strings.
      provider.defaultSerializeValue(
        value.sharedPayload.parameters, gen
      )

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
}
