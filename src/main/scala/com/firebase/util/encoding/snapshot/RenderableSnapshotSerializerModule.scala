/*
 * Mixing this module into a Jackson mapper registers the renderable snapshot serializer resolver.
 */
package com.firebase.util.encoding.snapshot

import com.fasterxml.jackson.module.scala.JacksonModule

trait RenderableSnapshotSerializerModule extends JacksonModule {
  this += { _.addSerializers(RenderableSnapshotSerializerResolver) }
}
