package com.firebase.core

import com.firebase.core.namespace.VisibleOperationResult
import com.firebase.core.namespace.profiler.ProfilerControlMessage

import scala.concurrent.{ExecutionContext, Future}

/**
 * Delivers a control message to a namespace's profiler and returns the profiler's answer.
 */
trait ProfilerMessenger {
  def apply(msg: ProfilerControlMessage)(implicit localCtx: ExecutionContext): Future[VisibleOperationResult]
}
