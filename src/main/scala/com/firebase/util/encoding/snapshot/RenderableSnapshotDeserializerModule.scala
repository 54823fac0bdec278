/*
 * Mixing this module into a Jackson mapper registers the renderable snapshot deserializer
 * resolver.
 */
package com.firebase.util.encoding.snapshot

import com.fasterxml.jackson.module.scala.JacksonModule

trait RenderableSnapshotDeserializerModule extends JacksonModule {
  this += { _.addDeserializers(RenderableSnapshotDeserializerResolver) }
}
