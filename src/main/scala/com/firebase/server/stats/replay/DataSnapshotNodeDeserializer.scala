/*
 * Registers DataSnapshotNode deserialization with Jackson: any requested type assignable to
 * DataSnapshotNode gets the single shared Deserializer, which hands parsing to
 * SnapshotChildrenNodeDeserializer and unwraps its snap.
 */
package com.firebase.server.stats.replay

import java.io.IOException

import com.fasterxml.jackson.databind._
import com.fasterxml.jackson.databind.deser.Deserializers
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.firebase.util.data.DataSnapshotNode
import com.firebase.util.data.SnapshotNullNode
import com.firebase.util.encoding.snapshot.SnapshotChildrenNodeDeserializer

object DataSnapshotNodeDeserializer extends Deserializers.Base {
  override def findBeanDeserializer(`type`: JavaType,
                                    config: DeserializationConfig,
                                    beanDesc: BeanDescription) :JsonDeserializer[DataSnapshotNode] = {
    if (DataSnapshotNodeDeserializer.dataSnapshotNodeClass.isAssignableFrom(`type`.getRawClass))
      DataSnapshotNodeDeserializer.Deserializer
    else
      // Null tells Jackson this resolver has no match, so other resolvers or its defaults are
      // tried.
      null
  }

  object Deserializer extends StdDeserializer[DataSnapshotNode](DataSnapshotNodeDeserializer.dataSnapshotNodeClass) {
    /**
     * Jackson uses this for a JSON null token, so it yields SnapshotNullNode rather than a Scala
     * null.
     */
    override def getNullValue(): DataSnapshotNode = SnapshotNullNode

    @throws(classOf[IOException])
    override def deserialize(p: JsonParser, ctxt: DeserializationContext): DataSnapshotNode = {
      SnapshotChildrenNodeDeserializer.deserialize(p, ctxt).snap
    }
  }

  private val dataSnapshotNodeClass = classOf[DataSnapshotNode]
}
