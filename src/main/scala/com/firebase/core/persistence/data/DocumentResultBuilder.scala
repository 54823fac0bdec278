/*
 * Result builder fed one path and its snapshot node per call.
 */
package com.firebase.core.persistence.data

import com.firebase.util.data.DataSnapshotNode

trait DocumentResultBuilder[+To] extends PersistenceResultBuilder[To] {
  def +=(path: List[String], snap: DataSnapshotNode): DocumentResultBuilder.this.type
}
