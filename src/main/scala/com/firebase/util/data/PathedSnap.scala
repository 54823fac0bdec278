/*
 * Pairs a Path with the DataSnapshotNode held alongside it.
 */
package com.firebase.util.data

import com.firebase.util.collections.path.Path

case class PathedSnap(path : Path, snap : DataSnapshotNode)
