/*
 * Feature flag reported by SnapshotWriter.collapseArrays when in the enabled set.
 */
package com.firebase.util.encoding.snapshot

case object CollapseArrays extends SnapshotFeature
