/*
 * Extends Netty's resource leak detector so that a caller-supplied callback runs on every reported
 * leak, traced or untraced, before Netty's own report.
 */
package com.firebase.server.networking

import io.netty.util.ResourceLeakDetector

/**
  * A leak detector that runs the provided leakFn before calling super.
  *
  */
private[networking]
final class CallbackLeakDetector[T](resource: Class[T],
                                    leakFn: () => Unit,
                                    samplingInterval: Int)
                                   extends ResourceLeakDetector[T](resource, samplingInterval) {
  override def reportTracedLeak(resourceType: String, records: String): Unit = {
    // The callback runs before the parent's report, so it has already fired even if that report
    // fails.
    leakFn()
    super.reportTracedLeak(resourceType, records)
  }

  override def reportUntracedLeak(resourceType: String): Unit = {
    leakFn()
    super.reportUntracedLeak(resourceType)
  }
}
