/*
 * Runs work after a delay on one shared java.util.Timer thread, which only hands each task to the
 * caller's ExecutionContext, so slow work never runs on the timer thread. The Future overload
 * wraps a by-name future in a promise, and timeout races a future against a delayed failure.
 */
package com.firebase.util.timers

import java.util.{TimerTask, Timer}
import java.util.concurrent.TimeoutException
import com.firebase.util.logging.Logging
import scala.concurrent.duration.Duration
import scala.concurrent.{ExecutionContext, Future, Promise}

object TaskScheduler extends Logging {

  private val timer = new Timer()

  def schedule[T](f: Runnable, delay: Duration)(implicit ctx: ExecutionContext) = {
    if (delay == Duration.Zero) {
      ctx.execute(f)
    } else {
      timer.schedule(new TimerTask {
        override def run(): Unit = {
          try {
          ctx.execute(f)
          } catch {
            // If this throws, the shared timer thread dies and every later schedule call fails.
            case t: Throwable => error("cannot submit TaskScheduler task", t)
          }
        }
      }, delay.toMillis)
    }

  }

  def schedule[T](f: => Future[T], delay: Duration)(implicit ctx: ExecutionContext): Future[T] = {
    val p = Promise[T]()
    // An exception thrown while evaluating f becomes a failed future instead of escaping the
    // runnable.
    schedule(new Runnable {override def run(): Unit = p.completeWith(try f catch { case t: Throwable => Future.failed[T](t) })}, delay)
    p.future
  }

  def timeout[T](f: Future[T], t: => TimeoutException, delay: Duration)(implicit ctx: ExecutionContext): Future[T] = {
    val timeout = schedule(Future.failed[T](t), delay)
    // The losing timeout is not cancelled; it still fires later, and its failure is ignored.
    Future.firstCompletedOf(List(f, timeout))
  }
}
