/*
 * Registers both the leaf node resolver and the string node resolver with Jackson when this module
 * is mixed in.
 */
package com.firebase.util.encoding.snapshot

import com.fasterxml.jackson.module.scala.JacksonModule

trait SnapshotLeafNodeSerializerModule extends JacksonModule {
  this += { ctx =>
    ctx.addSerializers(SnapshotLeafNodeSerializerResolver)
    ctx.addSerializers(SnapshotStringNodeSerializerResolver)
  }
}
