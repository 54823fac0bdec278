/*
 * Tells Jackson to use the children node serializer for SnapshotChildrenNode and its subtypes.
 */
package com.firebase.util.encoding.snapshot

import com.fasterxml.jackson.databind.ser.Serializers
import com.fasterxml.jackson.databind.{SerializationConfig, BeanDescription, JavaType, JsonSerializer}
import com.firebase.util.data.SnapshotChildrenNode

object SnapshotChildrenNodeSerializerResolver extends Serializers.Base {
  private val SNAPSHOT_CHILDREN_NODE = classOf[SnapshotChildrenNode]

  override def findSerializer(config: SerializationConfig, javaType: JavaType, beanDesc: BeanDescription): JsonSerializer[_] = {
    // Returning null lets Jackson keep searching other serializer sources for any other type.
    if (!SNAPSHOT_CHILDREN_NODE.isAssignableFrom(javaType.getRawClass)) null
    else SnapshotChildrenNodeSerializer
  }
}
