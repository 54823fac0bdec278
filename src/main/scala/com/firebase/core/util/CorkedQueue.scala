package com.firebase.core.util

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantReadWriteLock

import scala.collection.JavaConversions._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

/**
 * A CorkedQueue queues up results logged while it is corked and flushes them once it is uncorked.
 * @tparam T The type that we'd like to cork
 */
abstract class CorkedQueue[T](executor: ExecutionContext) {
  import CorkedQueue._

  private implicit val ctx: ExecutionContext = executor

  /**
   * Maintain the current state of the CorkedQueue
   */
  private val state = new AtomicReference[State](Uncorked)

  /**
   * Loggers share the read lock and run concurrently. Flushing takes the write lock, so no item
   * can be queued while the state switches to Uncorked and the queue drains.
   */
  private val flushLock = new ReentrantReadWriteLock

  private def withReadLock[R](f: => R): R = {
    try {
      flushLock.readLock().lock()
      f
    } finally {
      flushLock.readLock().unlock()
    }
  }

  private def withWriteLock[R](f: => R): R = {
    try {
      flushLock.writeLock().lock()
      f
    } finally {
      flushLock.writeLock().unlock()
    }
  }

  /**
   * [[flush]] is called once per result passed to [[logResult]] or [[logResultFut]]. The [[Option]]
   * parameter is sent to [[flush]] if the work passed to [[cork]] or [[corkFuture]] fails.
   */
  protected def flush(result: T, error: Option[Throwable]): Unit

  /**
   * Log an item that we'd like to be flushed when we uncork this queue
   * @param result The result to log
   */
  final def logResult(result: T): Unit = withReadLock {
    state.get() match {
      case Uncorked => flush(result, None)
      case Corked(q) => q.add(Left(result))
    }
  }

  /**
   * Allows for asynchronously logging a result. The result is flushed once the future succeeds with a value.
   * @param result The asynchronous result
   */
  final def logResultFut(result: Future[Option[T]]): Unit = withReadLock {
    state.get() match {
      case Uncorked => result.andThen {
        case Success(Some(res)) => flush(res, None)
      }
      case Corked(q) => q.add(Right(result))
    }
  }

  /**
   * Remove the queue and flush it in the calling thread.
   */
  private def flushQueueAndReset(q: ConcurrentLinkedQueue[Either[T, Future[Option[T]]]],
                                 t: Option[Throwable] = None): Unit = withWriteLock {
    state.set(Uncorked)

    var next: Either[T, Future[Option[T]]] = null

    // poll returns null once the queue is empty, which ends the loop.
    while ( {next = q.poll(); next != null}) next match {
      case Left(res) => flush(res, t)
      // A queued future is flushed only if it succeeds with Some. None or a failure is never
      // flushed, and t is still attached to its result.
      case Right(fut) => fut.andThen {
        case Success(Some(res)) => flush(res, t)
      }
    }
  }

  private def setCorkState(): ConcurrentLinkedQueue[Either[T, Future[Option[T]]]] = {
    val q = new ConcurrentLinkedQueue[Either[T, Future[Option[T]]]]()
    state.set(Corked(q))
    q
  }

  /**
   * Anything logged using [[logResult]] or [[logResultFut]] inside of the function passed to
   * cork will be queued up and flushed when the function call completes
   */
  final def cork[R](f: => R): R = {
    val q = setCorkState()

    Try(f) match {
      case Failure(e) =>
        // Queued results are flushed with the error before it is rethrown.
        flushQueueAndReset(q, Some(e))
        throw e
      case Success(value) =>
        // flushQueueAndReset resets the state as well
        state.set(Uncorked)
        flushQueueAndReset(q)
        value
    }
  }

  final def corkFuture[R](f: => Future[R])(implicit ctx: ExecutionContext): Future[R] = {
    val q = setCorkState()

    // A synchronous throw becomes a failed future, so the queue is still drained and the state
    // reset.
    val result: Future[R] = try f catch {
      case t: Throwable => Future.failed(t)
    }

    // The returned future completes only after this flush has run, using the ctx passed here
    // rather than the class one.
    result.andThen {
      case Failure(e) => flushQueueAndReset(q, Some(e))
      case Success(_) => flushQueueAndReset(q)
    }
  }
}

object CorkedQueue {
  /**
   * Before uncorking our queue, we'll be in the Corked state. When we uncork, the queue will be flushed
   * and we'll enter the Uncorked state
   */
  private sealed trait State
  private case object Uncorked extends State
  private case class Corked[T](q: ConcurrentLinkedQueue[Either[T, Future[Option[T]]]]) extends State
}
