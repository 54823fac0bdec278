/*
 * Wraps another ExecutionContext so that a Throwable thrown when a task is submitted, or when it
 * runs on the wrapped context, is logged with this context's name and the current thread.
 * reportFailure only logs.
 */
package com.firebase.core.util

import com.firebase.util.logging.Logging

import scala.concurrent.{ExecutionContext, ExecutionContextExecutor}

class LoggingExecutionContextExecutor(underlying: ExecutionContext, name: String) extends ExecutionContextExecutor with Logging {

  override def execute(runnable: Runnable): Unit = {
    wrapExecution("submitting runnable", () => underlying.execute(() => wrapExecution("executing runnable", () => runnable.run())))
  }

  private def wrapExecution[T](methodName: String, f: () => T): T = {
    try f() catch {
      case t: Throwable =>
        error(s"[ExecutionContext: $name, Thread: ${Thread.currentThread()}]: Encountered error while $methodName", t)
        // Rethrowing after logging leaves the caller or the underlying context to see and handle
        // the failure.
        throw t
    }
  }

  override def reportFailure(cause: Throwable): Unit = {
    error(s"[ExecutionContext: $name]: Encountered exception ", cause)
  }
}
