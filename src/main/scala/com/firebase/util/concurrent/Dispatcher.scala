package com.firebase.util.concurrent

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Await, Future}

class Dispatcher[T](
  scheduler: Scheduler[T],
  batchStats: Dispatcher.Stats[T])
(
  implicit ec: ExecutionContext
) {

  /**
   * Applies f to all the atoms, using the scheduler to batch up and designate an order for execution.
   * @param atoms the atoms to schedule
   * @param f the function will be applied to an atom exactly once (unless an exception is thrown).
   * @return the result of applying f on all the atoms.
   */
  def dispatch[U](atoms: Seq[T], f: T => U): Seq[U] = {
    // Results follow the scheduler's batch order, which may differ from the order of atoms.
    scheduler.schedule(atoms).flatMap {
      // A single-atom batch runs on the calling thread without a Future.
      case seq@Seq(singleAtom) =>
        batchStats.forBatch(seq)
        Seq(batchStats.onAtom(singleAtom) {
          f(singleAtom)
        })
      case seq: Seq[T] =>
        batchStats.forBatch(seq)

        // The atoms of a larger batch run concurrently on ec.
        val batchFutures = seq.map { atom =>
          Future {
            batchStats.onAtom(atom) {
              f(atom)
            }
          }
        }
        // Blocks until the whole batch finishes, so batches run one after another. The first
        // failure is rethrown here and stops later batches.
        Await.result(Future.sequence(batchFutures), Dispatcher.MAX_AWAIT_DURATION)
    }
  }
}

object Dispatcher {
  /**
   * The maximum duration that a Dispatcher.dispatch call is expected to take (the dispatch blocks until
   * all tasks submitted by that dispatch have completed).
   */
  final val MAX_AWAIT_DURATION: FiniteDuration = 45.minutes

  trait Stats[T] {
    def forBatch(batch: Seq[T]): Unit
    def onAtom[U](t: T)(thunk: => U): U
  }
}
