/*
 * Times synchronous and asynchronous operations that yield an OperationResult, passing the result
 * and elapsed milliseconds to a caller-supplied recorder. The *With variants add a previously
 * accumulated execution time to the measured one, and the plain variants pass zero. Any failure
 * other than ReadContext.SuspendedQueryException is recorded as an InternalError carrying the
 * exception message. The suspension exception is rethrown and the recorder is not called for it.
 */
package com.firebase.core.namespace.profiler

import java.time.Clock

import com.firebase.core.namespace.{InternalError, OperationResult}
import com.firebase.util.data.ReadContext
import com.firebase.util.logging.Logging
import com.twitter.util.Time

import scala.concurrent.{ExecutionContext, Future}

/**
  * This class times operations.
  */
object OpRecorder extends Logging {

  def timeOperation(op : => OperationResult, resultRecorder : (OperationResult, Long) => Unit) : OperationResult = {
    timeOperationWith(0, op, resultRecorder)
  }

  /**
    * Records the execution time of a synchronous operation.
    *
    * @param op The synchronous operation to be timed.
    * @param resultRecorder A function to be invoked with the OperationResult and execution time of the operation
    * @return The OperationResult
    */
  def timeOperationWith(prevExecutionTime: Long, op : => OperationResult, resultRecorder : (OperationResult, Long) => Unit) : OperationResult = {
    val start = Time.now
    // The by-name op is evaluated only here, after the start time is taken, so its whole run is
    // measured.
    val result = try {
      op
    } catch {
      case e: Throwable => e match {
        case ReadContext.SuspendedQueryException => throw e
        // The InternalError replaces the exception, so the caller receives it as a normal result
        // rather than a thrown error.
        case t: Throwable => InternalError(t.getMessage)
      }
    }
    val execution = Time.now - start

    // For example, an op taking 40 ms with prevExecutionTime 15 is recorded as 55.
    resultRecorder(result, execution.inMilliseconds + prevExecutionTime)
    result
  }

  def timeAsyncOperation[T](op: => Future[OperationResult], resultRecorder : (OperationResult, Long) => T,
                         recordPending : Future[T] => Unit)
                        (implicit ctx: ExecutionContext,
                         clock: Clock = Clock.systemUTC()) : Future[OperationResult] = {
    timeAsyncOperationWith(0, op, resultRecorder, recordPending)
  }

  def timeAsyncOperationWith[T](prevExecutionTime: Long, op: => Future[OperationResult], resultRecorder : (OperationResult, Long) => T,
                         recordPending : Future[T] => Unit)
                        (implicit ctx: ExecutionContext,
                         clock: Clock = Clock.systemUTC()) : Future[OperationResult] = {
    val start = clock.millis()

    val result = op

    def getAndRecordExecutionTime(r: OperationResult) = {
      val execution = clock.millis() - start + prevExecutionTime
      resultRecorder(r, execution)
    }

    // This derived future exists only for recording, and the caller gets the untouched result, so
    // a failed op still fails for the caller while being recorded as InternalError.
    val pending = result.recover {
      case t: Throwable => t match {
        case ReadContext.SuspendedQueryException => throw t
        case _ => InternalError(t.getMessage)
      }
    }.map(getAndRecordExecutionTime)

    // recordPending gets the future of the recorder's return value, which completes after the
    // recorder has run.
    recordPending(pending)

    result
  }

}
