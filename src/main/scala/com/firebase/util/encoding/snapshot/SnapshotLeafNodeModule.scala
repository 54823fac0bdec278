/*
 * Gives the leaf-node serializer module a single module trait to extend.
 */
package com.firebase.util.encoding.snapshot

trait SnapshotLeafNodeModule extends SnapshotLeafNodeSerializerModule
