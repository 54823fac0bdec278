/*
 * Writes a RenderableSnapshot as JSON. It first enforces an optional size limit, then picks a
 * layout by the renderable's concrete kind. Ranges go to RangeSnapshotSerializer, and puts write
 * their data directly. The merge and constraint kinds each write one JSON object whose fields are
 * child names or paths, and each child value is handed back to the provider.
 */
package com.firebase.util.encoding.snapshot

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import com.firebase.util.data._
import com.firebase.util.validate.{ MaximumPayloadSizeException, ValidateLimits }

object RenderableSnapshotSerializer extends StdSerializer[RenderableSnapshot](classOf[RenderableSnapshot]) {
  override def serialize(value: RenderableSnapshot, jgen: JsonGenerator, provider: SerializerProvider): Unit = {
    // With no configured limit the check passes. Otherwise a byteCount above the limit throws
    // before any output is written.
    if (ValidateLimits.maxEncodingSize.exists(_ < value.byteCount)) {
      throw MaximumPayloadSizeException
    }
    value match {
      case rr: RangeRenderable =>
        RangeSnapshotSerializer.serializeRenderRange(rr, jgen, provider)
      case ps: SnapshotPutRenderable =>
        provider.defaultSerializeValue(ps.data, jgen)
      case ms: SparseMergeRenderable =>
        val childMap = ms.childMap
        jgen.writeStartObject()
        val deeperNesting = childMap.exists ({
          case (_, sparseChild) =>
            sparseChild.value.isRight
        })
        // If any child holds nested sparse data, the tree is flattened so each leaf is written
        // under its full path; for example, path a, b becomes field "a/b".
        if (deeperNesting) {
          SparseSnapshotTree.fromChildren(childMap).foreach { (childPath, childSnap) =>
            jgen.writeFieldName(childPath.mkString("/"))
            provider.defaultSerializeValue(childSnap, jgen)
          }
        } else {
          for ((key, sparseChild) <- childMap) {
            jgen.writeFieldName(key)
            // In this branch no child is a Right, so each value is the Left snapshot.
            val childSnap = sparseChild.value.left.get
            provider.defaultSerializeValue(childSnap, jgen)
          }
        }
        jgen.writeEndObject()
      case ms: SnapshotMergeRenderable =>
        val snapshotChildren = ms.children
        jgen.writeStartObject()
        // Children are written in key order.
        snapshotChildren.forEachChild(KeyIndex, (childName, childSnap) => {
          jgen.writeFieldName(childName)
          provider.defaultSerializeValue(childSnap, jgen)
        })
        jgen.writeEndObject()
      case rc: RenderConstraintRenderable =>
        jgen.writeStartObject()
        rc.childList.foreach { namedSnapshot =>
          jgen.writeFieldName(namedSnapshot.name)
          provider.defaultSerializeValue(namedSnapshot.data, jgen)
        }
        jgen.writeEndObject()
    }
  }
}
