/*
 * Bridges Netty futures to Scala futures and adds scheduling and future-combining helpers to
 * executors and channels. NettyFutureAdapter is the core: it wraps a Netty future as a
 * scala.concurrent.Future by registering Netty listeners, so map, transform and the blocking calls
 * rest on its onComplete, value and ready. The channel helper uses it to turn a connect or bind
 * result into the Channel. The extension classes are value classes, so each call wraps its
 * receiver without keeping state between calls.
 */
package com.firebase.server

import java.util.concurrent.{Callable, ScheduledExecutorService, TimeUnit}

import io.netty.channel.{Channel, ChannelFuture, ChannelPromise}
import io.netty.util.concurrent.{Future => NettyFuture, GenericFutureListener}

import scala.concurrent.duration.Duration
import scala.concurrent.{CanAwait, ExecutionContext, Future, Promise, TimeoutException}
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

/**
  * Utilities for bridging Netty futures and channels, scheduled executors and
  * scala.concurrent futures.
  */
package object util {

  /**
   * On success this yields the future's channel; a failed ChannelFuture yields a failed Future
   * carrying the same cause.
   */
  def channel(future: ChannelFuture)(implicit context: ExecutionContext): Future[Channel] = {
    NettyFutureAdapter(future).map(_ => future.channel())
  }

  implicit class ScheduledExecutorServiceExtensions(val ses: ScheduledExecutorService) extends AnyVal {

    def delayedFuture[T](delay: Duration)(body: => Future[T]): Future[T] = {
      // The promise is returned at once and completed only when the scheduler runs the body after
      // the delay.
      val p = Promise[T]()
      val c = new Callable[Unit] {
        override def call(): Unit =
          // An exception thrown while building the body's future becomes a failed result rather
          // than escaping into the scheduler thread.
          p.completeWith(try body catch { case NonFatal(t) => Future.failed(t) })
      }
      ses.schedule(c, delay.toMillis, TimeUnit.MILLISECONDS)
      p.future
    }

    /**
     * The ScheduledFuture is discarded, so neither the task nor its return value can be reached.
     */
    def schedule[T](delay: Duration)(body: => T): Unit = {
      val c = new Callable[T] { override def call(): T = body }
      ses.schedule(c, delay.length, delay.unit)
    }

    def scheduleAtFixedRate[T](rateAndDelay: Duration)(body: => T): Unit = {
      val r = new Runnable { override def run(): Unit = body }
      // The initial delay equals the period: with 5 seconds the first run is at 5s, then 10s, 15s.
      // Under the JDK executor, an exception from body stops all later runs.
      ses.scheduleAtFixedRate(r, rateAndDelay.length, rateAndDelay.length, rateAndDelay.unit)
    }

  }

  implicit class ChannelExtensions(val channel: Channel) extends AnyVal {

    import io.netty.util.concurrent.Future

    def combineFutures(future1: Future[Void], future2: Future[Void]): Future[Void] = {
      val result: ChannelPromise = channel.newPromise()
      // Completes result once both futures are done, failing with the first recorded cause.
      val listener = new GenericFutureListener[Future[Void]] {
        // This one listener is shared by both futures, so the count reaches 2 only after both
        // finish.
        var doneCount: Int = 0
        var cause: Throwable = null
        override def operationComplete(future: Future[Void]) = {
          doneCount = doneCount + 1
          // Only the first failure is kept. If future1 fails with A and future2 fails with B,
          // result fails with A.
          if (!future.isSuccess && cause == null) {
            cause = future.cause()
          }
          if (doneCount == 2) {
            if (cause == null) {
              result.trySuccess(null)
            } else {
              result.tryFailure(cause)
            }
          }
        }
      }
      future1.addListener(listener)
      future2.addListener(listener)
      result
    }

  }

  /*
   * Adapts a NettyFuture to a scala.concurrent.Future
   */
  implicit class NettyFutureAdapter[V](delegate: NettyFuture[V]) extends Future[V] {
    override def onComplete[U](func: (Try[V]) => U)(implicit executor: ExecutionContext) {
      // The executor argument is not used; func runs on whatever thread Netty uses to notify the
      // listener.
      delegate.addListener((future: NettyFuture[V]) => func(toTry))
    }

    private def toTry: Try[V] = {
      assert(delegate.isDone)
      if (delegate.isSuccess) Success(delegate.getNow) else Failure(delegate.cause())
    }

    override def isCompleted: Boolean = delegate.isDone

    override def value: Option[Try[V]] = if (delegate.isDone) Some(toTry) else None

    @throws(classOf[Exception])
    override def result(atMost: Duration)(implicit permit: CanAwait): V = {
      // Blocks via ready, then takes the value with get(), which throws if the Netty future
      // failed.
      ready(atMost).delegate.get()
    }

    @throws(classOf[InterruptedException])
    @throws(classOf[TimeoutException])
    override def ready(atMost: Duration)(implicit permit: CanAwait): NettyFutureAdapter.this.type = {
      if (delegate.await(atMost.length, atMost.unit)) this
      else throw new TimeoutException("Future timed out after " + atMost)
    }

    override def transform[S](f: (Try[V]) => Try[S])(implicit executor: ExecutionContext): Future[S] = {
      val p = Promise[S]()
      onComplete { result =>
        p complete {
          try {
            f(result)
          } catch { case NonFatal(t) =>
            Failure(t)
          }
        }
      }
      p.future
    }

    override def transformWith[S](f: Try[V] => Future[S])(implicit executor: ExecutionContext): Future[S] = {
      val p = Promise[S]()
      onComplete { v =>
        try {
          val f1 = f(v)
          // If f returns this adapter itself, p is completed straight from v rather than chained
          // back onto the same future.
          if (f1 eq this) p.asInstanceOf[Promise[V]] complete v else p completeWith f1
        }
        catch { case NonFatal(t) =>
          p failure t
        }
      }
      p.future
    }
  }

}
