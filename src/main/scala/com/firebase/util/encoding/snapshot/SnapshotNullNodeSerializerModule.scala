/*
 * Registers the null node resolver with Jackson when this module is mixed in.
 */
package com.firebase.util.encoding.snapshot

import com.fasterxml.jackson.module.scala.JacksonModule

trait SnapshotNullNodeSerializerModule extends JacksonModule {
  this += { _.addSerializers(SnapshotNullNodeSerializerResolver) }
}
