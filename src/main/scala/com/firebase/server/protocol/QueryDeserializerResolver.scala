/*
 * Lets Jackson find QueryDeserializer for Query and any of its subtypes whenever it looks up a
 * bean deserializer.
 */
package com.firebase.server.protocol

import com.fasterxml.jackson.databind._
import com.fasterxml.jackson.databind.deser.Deserializers

/**
  * Jackson configuration to support [[Query]] deserialization.
  */
object QueryDeserializerResolver extends Deserializers.Base {
  private val QUERY = classOf[Query]

  override def findBeanDeserializer(javaType: JavaType,
                                    config: DeserializationConfig,
                                    beanDesc: BeanDescription): JsonDeserializer[_] =
    // Null means no match, so Jackson tries other resolvers.
    if (QUERY.isAssignableFrom(javaType.getRawClass)) QueryDeserializer else null
}
