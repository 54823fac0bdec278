/*
 * Registers the children node serializer resolver with Jackson when this module is mixed in.
 */
package com.firebase.util.encoding.snapshot

import com.fasterxml.jackson.module.scala.JacksonModule

trait SnapshotChildrenNodeSerializerModule extends JacksonModule {
  this += { _.addSerializers(SnapshotChildrenNodeSerializerResolver) }
}
