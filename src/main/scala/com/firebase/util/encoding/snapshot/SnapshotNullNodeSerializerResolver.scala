/*
 * Maps the class of the SnapshotNullNode singleton to Jackson's standard NullSerializer, so that
 * node is written as JSON null. Every other type gets null, and Jackson keeps searching.
 */
package com.firebase.util.encoding.snapshot

import com.fasterxml.jackson.databind.ser.Serializers
import com.fasterxml.jackson.databind.ser.std.NullSerializer
import com.fasterxml.jackson.databind.{SerializationConfig, BeanDescription, JavaType, JsonSerializer}
import com.firebase.util.data.SnapshotNullNode

object SnapshotNullNodeSerializerResolver extends Serializers.Base {
  private val NULL_SNAP = SnapshotNullNode.getClass

  override def findSerializer(config: SerializationConfig, javaType: JavaType, beanDesc: BeanDescription): JsonSerializer[_] = {
    if (!NULL_SNAP.isAssignableFrom(javaType.getRawClass)) null
    else NullSerializer.instance
  }
}
