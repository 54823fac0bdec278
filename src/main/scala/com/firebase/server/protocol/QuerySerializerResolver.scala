/*
 * Gives Jackson QuerySerializer for Query or any subclass of it. Returning null for other types
 * lets Jackson keep looking elsewhere.
 */
package com.firebase.server.protocol

import com.fasterxml.jackson.databind._
import com.fasterxml.jackson.databind.ser.Serializers.Base

object QuerySerializerResolver extends Base {

  private val QUERY: Class[Query] = classOf[Query]

  override def findSerializer(config: SerializationConfig, `type`: JavaType, beanDesc: BeanDescription): JsonSerializer[_] = {
    if (QUERY.isAssignableFrom(`type`.getRawClass)) QuerySerializer else null
  }
}
