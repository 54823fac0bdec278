/*
 * Pairs a snapshot with two integer limits, maxPathBytes and maxDepth.
 */
package com.firebase.util.data

case class SnapAndDepth(snap: DataSnapshotNode, maxPathBytes: Int, maxDepth: Int)
