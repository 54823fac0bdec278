package com.firebase.core.persistence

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

  trait CheckpointId {
    def ts: Long
  }
}
