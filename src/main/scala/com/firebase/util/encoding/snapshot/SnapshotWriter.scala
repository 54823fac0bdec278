/*
 * Wraps a Jackson ObjectWriter so each write runs with a chosen SnapshotFeature set bound in a
 * DynamicVariable, which serializers can query through renderPriorities and collapseArrays.
 * Writers come from the implicit writer(features, isPrettyPrint) on an ObjectMapper, and pretty
 * printing here only appends a trailing newline to string and stream output.
 */
package com.firebase.util.encoding.snapshot

import java.io._
import java.nio.charset.StandardCharsets

import com.fasterxml.jackson.databind.ObjectWriter

import scala.util.DynamicVariable

class SnapshotWriter protected (writer: ObjectWriter, features: Set[SnapshotFeature], isPrettyPrint: Boolean)
  extends ObjectWriter(writer, writer.getConfig) {

  import com.firebase.util.encoding.snapshot.SnapshotWriter._

  override def writeValueAsString(value: scala.Any): String = {
    enabledFeatures.withValue(features) {
      if (isPrettyPrint) {
        super.writeValueAsString(value) + "\n"
      } else {
        super.writeValueAsString(value)
      }
    }
  }

  override def writeValue(out: OutputStream, value: scala.Any): Unit = {
    enabledFeatures.withValue(features) {
      super.writeValue(out, value)
      if (isPrettyPrint) out.write(NEWLINE_BYTES)
    }
  }

  /**
   * File output gets no trailing newline even when isPrettyPrint is set.
   */
  override def writeValue(file: File, value: scala.Any): Unit = {
    enabledFeatures.withValue(features) {
      super.writeValue(file, value)
    }
  }
}

object SnapshotWriter {
  /**
   * Defaults to empty, so both checks are false outside these writes.
   */
  val enabledFeatures = new DynamicVariable[Set[SnapshotFeature]](Set.empty)

  def renderPriorities: Boolean = enabledFeatures.value.contains(RenderPriority)
  def collapseArrays: Boolean = enabledFeatures.value.contains(CollapseArrays)

  val NEWLINE_BYTES = "\n".getBytes(StandardCharsets.UTF_8)

  val WIRE_PROTOCOL_FEATURES = Set[SnapshotFeature](RenderPriority)

  val REST_FEATURES = Set[SnapshotFeature](CollapseArrays)

  /**
   * Union of the wire protocol and REST sets.
   */
  val REST_EXPORT_FEATURES = Set[SnapshotFeature](RenderPriority, CollapseArrays)

  implicit class SnapshotObjectMapper(mapper: com.fasterxml.jackson.databind.ObjectMapper) {
    def writer(features: Set[SnapshotFeature], isPrettyPrint: Boolean): SnapshotWriter = {
      new SnapshotWriter(mapper.writer(), features, isPrettyPrint)
    }
  }
}
