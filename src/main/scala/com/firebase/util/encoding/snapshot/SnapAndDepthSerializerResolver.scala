/*
 * Routes SnapAndDepth and its subtypes to SnapAndDepthSerializer. It returns null for any other
 * type, which leaves Jackson to ask the other resolvers.
 */
package com.firebase.util.encoding.snapshot

import com.fasterxml.jackson.databind.{BeanDescription, JavaType, JsonSerializer, SerializationConfig}
import com.fasterxml.jackson.databind.ser.Serializers.Base
import com.firebase.util.data.SnapAndDepth

object SnapAndDepthSerializerResolver extends Base {
  private val TYPE = classOf[SnapAndDepth]

  override def findSerializer(config: SerializationConfig, `type`: JavaType, beanDesc: BeanDescription): JsonSerializer[_] =
    if (!TYPE.isAssignableFrom(`type`.getRawClass)) {
      null
    } else {
      SnapAndDepthSerializer
    }

}
