package com.firebase.core.namespace.profiler
import com.firebase.core.util.CorkedQueue

import scala.concurrent.ExecutionContext

/**
 * An [[AsyncProfiler]] that buffers its profiler messages in a [[CorkedQueue]].
 */
abstract class CorkedAsyncProfiler(ec: ExecutionContext) extends CorkedQueue[ProfilerActorMessage](ec) with AsyncProfiler
