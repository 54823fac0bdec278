/*
 * Jackson module mixing in several snapshot modules and registering PathKeyDeserializer for map
 * keys of type List[String], with names for the priority and value fields.
 */
package com.firebase.util.encoding.snapshot

import com.fasterxml.jackson.databind.Module.SetupContext
import com.fasterxml.jackson.databind.`module`.SimpleKeyDeserializers

object SnapshotModule extends com.fasterxml.jackson.databind.Module with RenderableSnapshotModule
with SnapAndDepthModule with SnapshotChildrenNodeModule with SnapshotLeafNodeModule with SnapshotNullNodeModule
with SparseSnapshotModule {
  val PRIORITY_FIELD = ".priority"
  val VALUE_FIELD = ".value"

  // Setup step given Jackson's SetupContext; without it, List[String] keys would not parse as
  // paths.
  this += { (ctx: SetupContext) =>
    val skd = new SimpleKeyDeserializers()
    skd.addDeserializer(classOf[List[String]], PathKeyDeserializer)
    ctx.addKeyDeserializers(skd)
  }
}
