package com.firebase.core.persistence

import com.firebase.util.data.PathedSnap
import com.firebase.util.memory.MemorySize

package object data {

  sealed trait DocumentType extends MemorySize {
    /**
     * Carries no payload, so it adds nothing to memory accounting.
     */
    override def memorySize = 0L
  }
  case object DataDocument extends DocumentType

  final case class DocumentOperationCost(numDeletes: Int, numInserts: Int, numUpdates: Int)

  /**
   * Left holds whole documents; Right holds only the requested field of each document.
   */
  type FindPartialResult = Either[Iterable[PathedSnap], Iterable[PathedSnap]]

  trait CheckpointId {
    def ts: Long
  }
}
