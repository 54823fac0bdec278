/*
 * Gives the heap cost of a queued envelope from the memory size of the data carried by its
 * message.
 */
package com.firebase.core.namespace

import com.firebase.util.collections.HeapSizeEstimator

case object NamespaceEnvelopeHeapEstimator extends HeapSizeEstimator[NamespaceEnvelope] {
  /**
   * Only Put, Merge and Transaction messages count, and every other message is estimated as 0.
   */
  override def estimate(e: NamespaceEnvelope): Long = e.message match {
    case dataMsg: DataMessage => dataMsg match {
      case Put(_, data, _)            => data.memorySize
      case Merge(_, data, _)          => data.memorySize
      case Transaction(_, data, _, _) => data.memorySize
      case _                          => 0L
    }
    case _                    => 0L
  }
}
