/*
 * Writes a FunctionData as {"data": ..., "delta": {path: snapshot, ...}}, the shape
 * FunctionDataDiskDeserializer reads back. findSerializer supplies the nested Serializer for
 * FunctionData and its subtypes, and returns null for any other type so that other serializers are
 * tried.
 */
package com.firebase.util.triggers

import com.fasterxml.jackson.databind.ser.Serializers

object FunctionDataDiskSerializer extends Serializers.Base {

  import com.fasterxml.jackson.core.JsonGenerator
  import com.fasterxml.jackson.databind.{BeanDescription, JavaType, SerializationConfig, JsonSerializer, SerializerProvider}
  import com.fasterxml.jackson.databind.ser.std.StdSerializer
  import com.firebase.util.collections.path._

  private val functionDataClass = classOf[FunctionData]

  override def findSerializer(config: SerializationConfig, `type`: JavaType, beanDesc: BeanDescription): JsonSerializer[FunctionData] =
    if (functionDataClass.isAssignableFrom(`type`.getRawClass)) {
      Serializer
    } else {
      null
    }

  private[triggers] object Serializer extends StdSerializer[FunctionData](functionDataClass) {
    override def serialize(value: FunctionData, gen: JsonGenerator, provider: SerializerProvider): Unit = {
      gen.writeStartObject()
      gen.writeFieldName("data")
      // Snapshots are written by whatever serializer the provider finds for their runtime type.
      provider.defaultSerializeValue(value.data, gen)
      gen.writeFieldName("delta")
      gen.writeStartObject()
      value.delta foreach { (path, snap) =>
          // Each delta path becomes a field name through toPathString, and the deserializer parses
          // that name back with Path.
          gen.writeFieldName(path.toPathString)
          provider.defaultSerializeValue(snap, gen)
      }
      gen.writeEndObject()
      gen.writeEndObject()
    }
  }
}
