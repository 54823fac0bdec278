/*
 * Registers the snapshot deserializer resolver with any Jackson mapper this module is mixed into.
 */
package com.firebase.util.encoding.snapshot

import com.fasterxml.jackson.module.scala.JacksonModule

trait SnapshotChildrenNodeDeserializerModule extends JacksonModule {
    this += { _.addDeserializers(SnapshotChildrenNodeDeserializerResolver) }
}
