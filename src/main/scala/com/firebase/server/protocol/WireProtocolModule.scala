/*
 * Bundles the data payload, query and renderable-snapshot traits into one Jackson module.
 */
package com.firebase.server.protocol

import com.fasterxml.jackson.databind.Module
import com.firebase.util.encoding.snapshot.RenderableSnapshotModule

object WireProtocolModule extends Module with DataPayloadModule with QueryModule with RenderableSnapshotModule
