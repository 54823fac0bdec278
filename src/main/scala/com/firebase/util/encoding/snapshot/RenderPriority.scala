/*
 * Feature flag reported by SnapshotWriter.renderPriorities when in the enabled set.
 */
package com.firebase.util.encoding.snapshot

case object RenderPriority extends SnapshotFeature
