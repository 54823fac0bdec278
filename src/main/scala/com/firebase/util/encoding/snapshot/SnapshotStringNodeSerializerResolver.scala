/*
 * Selects the string node serializer for any type assignable to SnapshotStringNode. It returns
 * null for every other type, letting Jackson try other resolvers.
 */
package com.firebase.util.encoding.snapshot

import com.fasterxml.jackson.databind.ser.Serializers
import com.fasterxml.jackson.databind.{SerializationConfig, BeanDescription, JavaType, JsonSerializer}
import com.firebase.util.data.SnapshotStringNode

object SnapshotStringNodeSerializerResolver extends Serializers.Base {
  private val STRING_NODE = classOf[SnapshotStringNode]

  override def findSerializer(config: SerializationConfig, `type`: JavaType, beanDesc: BeanDescription): JsonSerializer[_] = {
    if (!STRING_NODE.isAssignableFrom(`type`.getRawClass)) null
    else SnapshotStringNodeSerializer
  }
}
