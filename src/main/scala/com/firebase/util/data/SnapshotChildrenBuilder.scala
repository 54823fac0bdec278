/*
 * Common base type for builders that take key/child pairs and produce a SnapshotChildren.
 */
package com.firebase.util.data

import com.firebase.util.collections.Builder2

abstract class SnapshotChildrenBuilder extends Builder2[String, DataSnapshotNode, SnapshotChildren]
