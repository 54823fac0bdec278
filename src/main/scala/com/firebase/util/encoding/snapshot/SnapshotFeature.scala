/*
 * Marker type for the flags held in a SnapshotWriter's feature set.
 */
package com.firebase.util.encoding.snapshot

trait SnapshotFeature
