/*
 * Writes a SharedFunctionPayload as one JSON object with its eight fields in a fixed order, the
 * shape SharedFunctionPayloadDiskDeserializer reads back. findSerializer supplies the nested
 * Serializer for SharedFunctionPayload and its subtypes, and returns null for any other type.
 */
package com.firebase.util.triggers

import com.fasterxml.jackson.databind.ser.Serializers

object SharedFunctionPayloadDiskSerializer extends Serializers.Base {

  import com.fasterxml.jackson.core.JsonGenerator
  import com.fasterxml.jackson.databind.{BeanDescription, JavaType, SerializationConfig, JsonSerializer, SerializerProvider}
  import com.fasterxml.jackson.databind.ser.std.StdSerializer

  private val sharedFunctionPayloadClass = classOf[SharedFunctionPayload]

  override def findSerializer(config: SerializationConfig, `type`: JavaType, beanDesc: BeanDescription): JsonSerializer[SharedFunctionPayload] =
    if (sharedFunctionPayloadClass.isAssignableFrom(`type`.getRawClass)) {
      Serializer
    } else {
      null
    }

  private[triggers] object Serializer extends StdSerializer[SharedFunctionPayload](sharedFunctionPayloadClass) {
    override def serialize(value: SharedFunctionPayload, gen: JsonGenerator, provider: SerializerProvider): Unit = {
      gen.writeStartObject()
      gen.writeFieldName("eventType")
      // The event type is written by name, and the deserializer turns it back into an EventType
      // with EventType.parse.
      gen.writeString(value.eventType.name)
      gen.writeFieldName("params")
      provider.defaultSerializeValue(value.parameters, gen)
      gen.writeFieldName("auth")
      // auth is written in its toMap form, and the reader expects that map to hold a boolean
      // "admin" and an optional "variable".
      provider.defaultSerializeValue(value.auth.toMap, gen)
      gen.writeFieldName("data")
      provider.defaultSerializeValue(value.data, gen)
      gen.writeFieldName("namespace")
      gen.writeString(value.namespace)
      gen.writeFieldName("path")
      gen.writeString(value.path)
      gen.writeFieldName("timestamp")
      gen.writeString(value.timestamp)
      gen.writeFieldName("eventId")
      gen.writeString(value.eventId)
      gen.writeEndObject()
    }
  }
}
