/*
 * Plugs into Jackson's deserializer lookup: DataPayload goes to DataPayloadDeserializer, and null
 * for other types leaves Jackson's default choice.
 */
package com.firebase.server.protocol

import com.fasterxml.jackson.databind.{BeanDescription, DeserializationConfig, JavaType, JsonDeserializer}
import com.fasterxml.jackson.databind.deser.Deserializers

object DataPayloadDeserializerResolver extends Deserializers.Base {
  private val TYPE: Class[DataPayload] = classOf[DataPayload]

  override def findBeanDeserializer(
      javaType: JavaType,
      config: DeserializationConfig,
      beanDesc: BeanDescription): JsonDeserializer[_] = {
    // Exact class match, so subclasses of DataPayload fall through to null.
    if (TYPE == javaType.getRawClass) {
      DataPayloadDeserializer
    } else {
      null
    }
  }
}
