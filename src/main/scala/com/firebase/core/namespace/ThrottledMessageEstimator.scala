/*
 * Estimates the heap size of a queued message: namespace envelopes use their own estimator, and
 * any other message counts as zero.
 */
package com.firebase.core.namespace

import com.firebase.util.collections.HeapSizeEstimator

case object ThrottledMessageEstimator extends HeapSizeEstimator[ThrottledMessage] {

  override def estimate(x: ThrottledMessage): Long = x.message match {
    case ns: NamespaceEnvelope => NamespaceEnvelopeHeapEstimator.estimate(ns)
    case _                     => 0
  }

}
