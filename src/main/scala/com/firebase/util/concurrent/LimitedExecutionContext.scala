package com.firebase.util.concurrent

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import scala.concurrent.{ExecutionContext, ExecutionContextExecutor}

/**
 * Wraps a parent `ExecutionContext` to execute at-most `N` tasks concurrently
 *
 * @param underlying the parent `ExecutionContext` to wrap. This is where tasks
 *                   will actually be executed.
 *
 * @param maxConcurrency the maximum number of tasks to submit to the parent
 *                       `ExecutionContext` at a time. Any additional tasks will
 *                       be enqueued until there is processing availability.
 */
class LimitedExecutionContext private[firebase](underlying: ExecutionContext,
                                                val maxConcurrency: Long) extends ExecutionContextExecutor {

  private[this] val pendingTasks = new ConcurrentLinkedQueue[Runnable]()

  // number of tasks that are currently in flight: queued or underlying
  private[this] val totalTaskCount = new AtomicInteger()

  /**
   * Enqueues the task if there is no processing availability, otherwise
   * immediately submits it.
   */
  override def execute(command: Runnable): Unit = {
    // The task is offered before the count is raised. Every counted task is therefore already
    // queued when a slot opens, which the assert in doExecute relies on.
    pendingTasks.offer(command)
    val totalTasks = totalTaskCount.getAndIncrement
    // getAndIncrement returns the prior count. With maxConcurrency 2, prior counts 0 and 1 submit
    // at once; the third task (prior 2) waits in the queue.
    if (totalTasks < maxConcurrency) {
      doExecute()
    }
  }

  // reports failures to the underlying execution context
  override def reportFailure(cause: Throwable): Unit = {
    underlying.reportFailure(cause)
  }

  /**
   * The slot is released in finally, so a command that throws still lets a queued task run.
   */
  private[this] def wrapCommand(command: Runnable): Runnable = { () =>
    try {
      command.run()
    } finally {
      // If there are tasks remaining in the queue, submit the next one
      val totalTasks = totalTaskCount.getAndDecrement
      // A prior count above maxConcurrency means at least one counted task is still queued. This
      // finished slot is handed to it: with max 2, prior 3 means one is waiting.
      if (totalTasks > maxConcurrency) {
        doExecute()
      }
    }
  }

  private[this] def doExecute(): Unit = {
    val nextCommand = pendingTasks.poll()
    // poll returns null on an empty queue.
    assert(nextCommand != null)
    underlying.execute(wrapCommand(nextCommand))
  }
}
