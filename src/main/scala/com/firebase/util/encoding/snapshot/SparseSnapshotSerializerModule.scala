package com.firebase.util.encoding.snapshot

import com.fasterxml.jackson.module.scala.JacksonModule

trait SparseSnapshotSerializerModule extends JacksonModule {
  // Registers the resolver so Jackson writes SparseSnapshotTree values with SparseSnapshotSerializer.
  this += { _.addSerializers(SparseSnapshotSerializer) }
}
