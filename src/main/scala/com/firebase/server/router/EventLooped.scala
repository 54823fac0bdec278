package com.firebase.server.router

import io.netty.util.concurrent.EventExecutor

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Promise}
import scala.util.Try

trait EventLooped {
  def eventExecutor: EventExecutor

  /**
   * Lazy so the abstract eventExecutor is only read on first use, after the implementing class has
   * initialised it.
   */
  lazy val executionContext: ExecutionContext = NettyExecutionContext.eventLoopToExecutionContext(eventExecutor)

  /**
   * Asserts that a given code block will be run on the event loop, using the provided executor. If
   * the current thread is the event loop, the code block will simply be run. Otherwise, it will be
   * scheduled for later execution on the event loop.
   */
  protected def inEventLoop(f: => Unit) {
    // On the loop thread f runs before this returns; otherwise it runs later, so callers must not
    // rely on its effects afterwards.
    if (eventExecutor.inEventLoop) {
      f
    } else {
      eventExecutor.execute(new Runnable {
        def run() {
          f
        }
      })
    }
  }

  /**
   * Asserts that a given code block will execute on the event loop, using the provided executor,
   * while blocking the calling thread (if it is not actually the event loop) until completion.
   *
   * @return The value of the evaluated given code block.
   */
  protected def waitForEventLoop[A](f: => A): A = {
    // Running inline here matters: queuing from the loop thread and then blocking it would wait on
    // itself.
    if (eventExecutor.inEventLoop) {
      f
    } else {
      val p = Promise[A]()

      eventExecutor.execute(new Runnable {
        override def run(): Unit = p.complete(Try(f))
      })

      // now that we've queued the operation, block awaiting the result
      Await.result(p.future, 1.day) // 1 day is effectively forever
    }
  }
}
