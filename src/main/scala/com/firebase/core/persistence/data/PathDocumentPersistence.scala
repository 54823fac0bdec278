/*
 * Path-keyed document store that answers find by feeding matches into a caller's builder and
 * returning that builder's result.
 */
package com.firebase.core.persistence.data

import com.firebase.core.persistence.DocumentReadResult
import com.firebase.util.data.ReadContext

trait PathDocumentPersistence extends Stoppable {

  var reads: Long = 0
  var writes: Long = 0

  def find[T](path: List[String], builder: DocumentResultBuilder[T], settings: QuerySettings, ctx: ReadContext): T

  /**
   * A fresh SortedSnapshotBuilder per call, whose result type must be DocumentReadResult.
   */
  def suspendableFind(readPath: List[String], settings: QuerySettings, rctx: ReadContext): DocumentReadResult =
    find(readPath, new SortedSnapshotBuilder, settings, rctx)

  def doGarbageCollection(): Unit = {}
}
