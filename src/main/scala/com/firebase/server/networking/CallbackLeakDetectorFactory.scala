/*
 * Supplies Netty leak detectors for any resource type, each sharing the one leakFn callback and
 * using the requested sampling interval.
 */
package com.firebase.server.networking

import io.netty.util.{ResourceLeakDetector, ResourceLeakDetectorFactory}

final class CallbackLeakDetectorFactory(leakFn: () => Unit) extends ResourceLeakDetectorFactory {

  override def newResourceLeakDetector[T](
      resource: Class[T],
      samplingInterval: Int,
      maxActive: Long): ResourceLeakDetector[T] =
    new CallbackLeakDetector(resource, leakFn, samplingInterval)
}
