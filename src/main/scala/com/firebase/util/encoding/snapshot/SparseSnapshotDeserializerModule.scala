package com.firebase.util.encoding.snapshot

import com.fasterxml.jackson.module.scala.JacksonModule

trait SparseSnapshotDeserializerModule extends JacksonModule {
  // Registers the resolver so Jackson reads SparseSnapshotTree values with SparseSnapshotDeserializer.
  this += { _.addDeserializers(SparseSnapshotDeserializer) }
}
