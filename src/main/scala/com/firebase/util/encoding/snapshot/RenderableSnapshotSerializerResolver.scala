/*
 * Tells Jackson to use RenderableSnapshotSerializer for RenderableSnapshot, and returns null for
 * other types so Jackson keeps looking.
 */
package com.firebase.util.encoding.snapshot

import com.fasterxml.jackson.databind.{ BeanDescription, JavaType, JsonSerializer, SerializationConfig }
import com.fasterxml.jackson.databind.ser.Serializers.Base
import com.firebase.util.data.RenderableSnapshot

object RenderableSnapshotSerializerResolver extends Base {
  private val RENDERABLE_SNAPSHOT = classOf[RenderableSnapshot]

  override def findSerializer(config: SerializationConfig, javaType: JavaType, beanDesc: BeanDescription): JsonSerializer[_] =
    // isAssignableFrom lets subtypes such as the merge and range kinds match as well.
    if (!RENDERABLE_SNAPSHOT.isAssignableFrom(javaType.getRawClass)) {
      null
    } else {
      RenderableSnapshotSerializer
    }
}
