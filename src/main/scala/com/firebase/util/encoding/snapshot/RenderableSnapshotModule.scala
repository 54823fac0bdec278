/*
 * Mixes the renderable snapshot deserializer and serializer modules into one trait.
 */
package com.firebase.util.encoding.snapshot

trait RenderableSnapshotModule extends RenderableSnapshotDeserializerModule
  with RenderableSnapshotSerializerModule
