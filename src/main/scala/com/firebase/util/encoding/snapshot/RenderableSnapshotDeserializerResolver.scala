/*
 * Tells Jackson to use RenderableSnapshotDeserializer for RenderableSnapshot and any of its
 * subtypes, and declines every other type.
 */
package com.firebase.util.encoding.snapshot

import com.fasterxml.jackson.databind.{ BeanDescription, DeserializationConfig, JavaType, JsonDeserializer }
import com.fasterxml.jackson.databind.deser.Deserializers.Base
import com.firebase.util.data.RenderableSnapshot

object RenderableSnapshotDeserializerResolver extends Base {
  private val TYPE = classOf[RenderableSnapshot]

  override def findBeanDeserializer(javaType: JavaType, config: DeserializationConfig, beanDesc: BeanDescription): JsonDeserializer[_] =
    if (TYPE.isAssignableFrom(javaType.getRawClass)) {
      RenderableSnapshotDeserializer
    } else {
      // Returning null lets Jackson fall through to the other registered deserializers.
      null
    }
}
