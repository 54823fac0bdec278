package com.firebase.util.concurrent

import scala.concurrent.{ExecutionContext, Future}
import scala.collection.immutable.{Queue => ImmQueue}
import scala.util.Try

object FutureHelpers {

  /**
   * Evaluates a future-producing expression, capturing anything it throws.
   *
   * @param fut The future to execute. If this throws, the failure will be captured and returned
   *            as `Future.failed`
   * @tparam T The future's type parameter.
   */
  def catchException[T](fut: => Future[T]): Future[T] = Future.fromTry(Try(fut)).flatten

  /**
   * A short-circuiting toSeq transform. Inputs are transformed one after another, in-order.
   *
   * @param inputs     The input collection
   * @param f          The transform to use on each input
   * @param ctx        The execution context. Used for flatMap ops
   * @tparam I         The input type
   * @tparam O         The output type
   * @return           A sequence containing all transformed outputs, in-order, or the first failure
   *                   encountered
   */
  def mapSequentially[I, O](inputs: Seq[I])(f: I => Future[O])(implicit ctx: ExecutionContext): Future[Seq[O]] =
    // Queue append keeps outputs in input order cheaply; f is called on the next input only after
    // the previous future succeeds.
    foldLeft[I, ImmQueue[O]](inputs)(ImmQueue.empty)(
      (input: I, accum: ImmQueue[O]) => f(input).map(accum :+ _)
    )

  /**
   * An asynchronous left-fold that will short-circuit on failure.
   *
   * @param inputs   The iterable to fold
   * @param initial  The initial value
   * @param fold     The next method to apply, conceptually `A.fold(B)`
   * @param ctx      The execution context. Used for flatMap ops
   * @tparam I       The iterable type
   * @tparam A       The accumulator type
   * @return         The left-fold of this sequence, or the first failure encountered.
   */
  def foldLeft[I, A](inputs: Iterable[I])(initial: A)(fold: (I, A) => Future[A])(implicit ctx: ExecutionContext): Future[A] = {
    def helper(it: Iterator[I], accum: A): Future[A] = {
      if (it.hasNext) {
        for {
          // The iterator is only advanced after the previous fold completes, so it is never
          // touched concurrently. A failed future skips the rest and ends the fold. If fold throws
          // on the first input, the exception escapes synchronously. Later throws become failed
          // futures because they run inside flatMap.
          head <- fold(it.next(), accum)
          tail <- helper(it, head)
        } yield tail
      } else Future.successful(accum)
    }

    // Empty inputs give a successful future of initial.
    helper(inputs.iterator, initial)
  }

}
