package com.firebase.util.triggers

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind._
import com.fasterxml.jackson.databind.ser.Serializers.Base
import com.fasterxml.jackson.databind.ser.std.StdSerializer

/**
  * The serializer for [[FunctionPayload]], used for on-disk persistence. This is different from
  * the typical serializers/deserializers used in the rest of the application, so be careful if
  * doing any changes!<br><br>
  *
  * @see [[FunctionPayloadDiskDeserializer]] for the reverse direction
  * @see [[com.firebase.util.triggers.FunctionDiskPersistenceModule]] for usage
  */
object FunctionPayloadDiskSerializer extends Base {

  /**
   * Subclasses of FunctionPayload match too. Returning null tells Jackson this provider has no
   * serializer for the type, so it keeps looking elsewhere.
   */
  override def findSerializer(config: SerializationConfig, javaType: JavaType, beanDesc: BeanDescription): JsonSerializer[_] = {
    if (classOf[FunctionPayload].isAssignableFrom(javaType.getRawClass)) {
      Serializer
    } else {
      null
    }
  }

  object Serializer extends StdSerializer[FunctionPayload](classOf[FunctionPayload]) {
    override def serialize(value: FunctionPayload, gen: JsonGenerator, provider: SerializerProvider): Unit = {
      gen.writeStartObject()

      // These field names must match the cases in FunctionPayloadDiskDeserializer, which throws on
      // any name it does not know.
      gen.writeFieldName("projectNumber")
      gen.writeString(value.projectNumber)

      gen.writeFieldName("namespace")
      gen.writeString(value.namespace)

      gen.writeFieldName("topicName")
      gen.writeString(value.topicName)

      gen.writeFieldName("requestInfo")
      // Nested values are written through the provider, so any serializer registered for their
      // types is used.
      provider.defaultSerializeValue(value.triggerRequestInfo, gen)

      gen.writeFieldName("payload")
      provider.defaultSerializeValue(value.sharedPayload, gen)

      gen.writeEndObject()
    }
  }
}
