package com.firebase.util

import com.firebase.util.collections._

import scala.collection.generic.CanBuildFrom
import scala.concurrent.{ExecutionContext, Future}
import scala.language.implicitConversions
import scala.util.{Failure, Success, Try}

package object result {
  type SideEffect[+E] = Result[E, Unit]
  type SideEffectF[+E] = ResultF[E, Unit]

  object SideEffect {
    /**
     * One shared instance; its Nothing error type lets it stand for any SideEffect[E] by
     * covariance.
     */
    val SUCCESS: SideEffect[Nothing] = Value(())
  }

  object SideEffectF {
    val SUCCESS: SideEffectF[Nothing] = ResultF[Nothing, Unit](Future.successful(SideEffect.SUCCESS))
  }

  sealed trait Result[+E, +R] {
    def isValue: Boolean = this match {
      case Value(v) => true
      case Error(e) => false
    }

    def isError: Boolean = this match {
      case Value(v) => false
      case Error(e) => true
    }

    def map[V](g: R => V): Result[E, V] = this match {
      case Value(v)    => Value(g(v))
      // Error carries no R, so the same instance serves as Result[E, V] without rebuilding.
      case e: Error[E] => e
    }
    def flatMap[EE >: E, V](g: R => Result[EE, V]): Result[EE, V] = this match {
      case Value(v)    => g(v)
      case e: Error[E] => e
    }
    def foreach[U](g: R => U): Unit = this match {
      case Value(v) => g(v)
      case Error(_) => ()
    }
    def get(): R = this match {
      case Value(v) => v
      // The message includes the error's string form.
      case Error(e) =>
        throw new NoSuchElementException(s"Result was error:\n $e.")
    }
    def errorOption(): Option[E] = this match {
      case Value(_) => None
      case Error(e) => Some(e)
    }
    def getError(): E = this match {
      case Value(_) => throw new NoSuchElementException("Result was value")
      case Error(e) => e
    }
    def getOrElse[RR >: R](elseValue: => RR): RR = this match {
      case Value(r) => r
      case Error(_) => elseValue
    }
    def valueOr[RR >: R](f: E => RR): RR = this match {
      case Value(r) => r
      case Error(e) => f(e)
    }
    def onError(f: E => Unit): Unit = this match {
      case Value(r) => ()
      case Error(e) => f(e)
    }
    /**
     * f is evaluated only on Error and replaces the old error, which is lost.
     */
    def orError[EE](f: => EE): Result[EE, R] = this match {
      case v @ Value(r) => v
      case Error(e) => Error(f)
    }
    def errorMap[EE](f: E => EE): Result[EE, R] = this match {
      case v @ Value(r) => v
      case Error(e) => Error(f(e))
    }
    /**
     * Both sides must widen to T; for example, Result[String, String] flattens to a String.
     */
    def flatten[T](implicit evE: E <:< T, evR: R <:< T): T = this match {
      case Value(r) => evR(r)
      case Error(e) => evE(e)
    }
    def asTry(implicit ev: E <:< Throwable): Try[R] = this match {
      case Value(r) => Success(r)
      case Error(e) => Failure(ev(e))
    }
    def asFuture(implicit ev: E <:< Throwable): Future[R] = this match {
      case Value(r) => Future.successful(r)
      case Error(e) => Future.failed(ev(e))
    }
    def asOption: Option[R] = this match {
      case Value(r) => Some(r)
      case Error(_) => None
    }
    def asSideEffect: SideEffect[E] = this match {
      case Value(v) => SideEffect.SUCCESS
      case Error(e) => Error(e)
    }
    def exists(f: R => Boolean): Boolean = this match {
      case Value(r) => f(r)
      case Error(_) => false
    }
    def errorExists(f: E => Boolean): Boolean = this match {
      case Value(_) => false
      case Error(e) => f(e)
    }
    def asResultF: ResultF[E, R] = ResultF(Future.successful(this))
    def asSideEffectF(implicit ctx: ExecutionContext): SideEffectF[E] = asSideEffect.asResultF
  }

  object Result {
    def flatten[E, R, T](result: Result[E, R])
                        (implicit evE: E <:< T, evR: R <:< T): T = {
      result.flatten
    }

    /**
     * A true predicate means failure; e is evaluated only then.
     */
    def errorIf[E](predicate: Boolean)(e: => E): SideEffect[E] = {
      if (predicate) {
        Error(e)
      } else {
        SideEffect.SUCCESS
      }
    }

    /**
     * Two-argument form of errorIf; the DummyImplicit only keeps its erased signature apart.
     */
    def errorIf[E](predicate: Boolean, e: => E)(implicit d: DummyImplicit): SideEffect[E] = errorIf(predicate)(e)

    def sequence[E, R, M[X] <: TraversableOnce[X]](in: M[Result[E, R]])
                                                  (implicit cbf: CanBuildFrom[M[Result[E, R]], R, M[R]]): Result[E, M[R]] = {
      in
        .foldWhile(cbf())((builder: collection.mutable.Builder[R, M[R]], result: Result[E, R]) => {
          result.map(value => builder += value)
        })
        .map(_.result())
    }

    /**
     * toMap keeps one pair per key, so when fn maps two keys to the same R only one entry
     * survives.
     */
    def mapKeys[K, V, E, R](input: Predef.Map[K, V], fn: K => Result[E, R]): Result[E, Predef.Map[R, V]] = {
      sequence(input.map {
        case (k, v) => fn(k).map(r => (r, v))
      }).map(_.toMap)
    }

    def mapValues[K, V, E, R](input: Predef.Map[K, V], fn: V => Result[E, R]): Result[E, Predef.Map[K, R]] = {
      sequence(input.map {
        case (k, v) => fn(v).map(r => (k, r))
      }).map(_.toMap)
    }

    /**
     * After the first Error no further task is called; empty input yields Value of an empty
     * collection.
     */
    def sequentially[I, E, R, M[X] <: TraversableOnce[X]](in: M[I])(task: I => Result[E, R])
                                                         (implicit cbf: CanBuildFrom[M[Result[E, R]], R, M[R]]): Result[E, M[R]] = {
      // runs the tasks in order and stops at the first error
      val builder = cbf()
      val iterator = in.toIterator
      var failed: Option[Error[E]] = None
      while (failed.isEmpty && iterator.hasNext) {
        task(iterator.next()) match {
          case Value(v)    => builder += v
          case e: Error[E] => failed = Some(e)
        }
      }
      // Values collected before the error are discarded.
      failed.getOrElse(Value(builder.result()))
    }

    def merge[A, E <: A, R <: A](r: Result[E, R]): A = r match {
      case Value(s) => s
      case Error(e) => e
    }
  }

  /**
    * Upgrades boolean values to Results
    *
    * @param value the boolean value to upgrade
    */
  implicit class BooleanConversion(val value: Boolean) extends AnyVal {

    /** Yields a Value if boolean is true, Error otherwise.
      *
      * @param f the value of the error
      * @tparam E the error type
      * @return a Value if true, Error if false.
      */
    def orError[E](f: => E): SideEffect[E] = if (value) SideEffect.SUCCESS else Error(f)
  }

  /**
    * Upgrades Option values to Results
    * @param opt the option value to upgrade
    */
  implicit class OptionConversion[R](opt: Option[R]) {
    /** Yields a Value if Option has value, Error otherwise.
      *
      * @param f the value of the error
      * @tparam E the error type
      * @return a Value if the option is defined, Error otherwise.
      */
    def orError[E](f: => E): Result[E, R] = opt match {
      case Some(b) => Value(b)
      case None => Error(f)
    }
  }

  /**
    * Allows Option[Result[E, R]] to be reordered to Result[E, Option[R]]
    * @param opt input option containing a result
    */
  implicit class OptionInversion[E, R](val opt: Option[Result[E, R]]) extends AnyVal {
    /**
     * An absent result counts as success, giving Value(None).
     */
    def unwrapResult: Result[E, Option[R]] = opt match {
      case Some(Value(v)) => Value(Some(v))
      case Some(Error(e)) => Error(e)
      case None => Value(None)
    }
  }

  /**
    * Upgrades Try instances to Results
    * @param attempt the attempt to upgrade
    */
  implicit class TryConversion[R](val attempt: Try[R]) extends AnyVal {

    /**
      * Maps an attempt to a result, substituting the provided value in the event
      * of an error.
      * @param f a closure that returns the value that on error
      * @tparam E the type of the error
      * @return Result containing either error or success type
      */
    def orError[E](f: => E): Result[E, R] = attempt match {
      case Success(v) => Value(v)
      // The Throwable is discarded; use mapError to keep it.
      case Failure(t) => Error(f)
    }

    /**
      * Maps an attempt to a Result, performing a transformation on the Throwable
      * in the event of an error.
      * @param f transformation function from throwable to error type
      * @tparam E Error type
      * @return Result containing either error or success type
      */
    def mapError[E](f: Throwable => E): Result[E, R] = attempt match {
      case Success(v) => Value(v)
      case Failure(t) => Error(f(t))
    }

    /**
      * Upgrades a Try[R] to a Result[Throwable, R]
      * @return Result representation of Try
      */
    def asResult: Result[Throwable, R] = attempt match {
      case Success(v) => Value(v)
      case Failure(t) => Error(t)
    }
  }

  implicit class FutureResultConversion[E, V](val result: Future[Result[E, V]]) extends AnyVal {
    def asResultF: ResultF[E, V] = ResultF(result)
    /**
     * Drops the value, keeping only success or the error.
     */
    def asSideEffectF(implicit ctx: ExecutionContext): SideEffectF[E] = ResultF(result.map(_.asSideEffect))
  }

  implicit class SeqSideEffectF[E](val value: Seq[SideEffectF[E]]) extends AnyVal {
    /**
     * Waits for every future and gathers all errors instead of stopping at the first. A failed
     * future still fails the whole result, and an empty Seq gives SUCCESS.
     */
    def sequence(implicit ctx: ExecutionContext): SideEffectF[Seq[E]] = ResultF {
      Future.sequence(value.map(_.fut)).map {
        rs =>
          val errors = rs.collect { case Error(e) => e }
          if (errors.isEmpty) SideEffect.SUCCESS else Error(errors)
      }
    }
  }

  final case class ResultF[+E, +R](fut: Future[Result[E, R]]) {
    def asSideEffectF(implicit ctx: ExecutionContext): SideEffectF[E] = ResultF(fut.map(_.asSideEffect))
    /**
     * g is called only for a Value; an Error skips it and is returned in an already completed
     * future.
     */
    def flatMap[EE >: E, V](g: R => ResultF[EE, V])(implicit ctx: ExecutionContext): ResultF[EE, V] =
      ResultF[EE, V](fut.flatMap {
        case Value(v) => g(v).fut
        case Error(e) => Future.successful(Error(e))
      })

    def map[V](g: R => V)(implicit ctx: ExecutionContext): ResultF[E, V] = ResultF(fut.map(res => res map g))

    /**
     * g runs only for a Value; a failed future or an Error calls nothing.
     */
    def foreach[V](g: R => V)(implicit ctx: ExecutionContext): Unit = fut.foreach(res => res foreach g)

    /** Only Calls Fn Literal if result is a success */
    def andThen[V](pf: PartialFunction[Result[E, R], V])(implicit ctx: ExecutionContext): ResultF[E, R] =
      // pf runs for both Value and Error once the future succeeds, and a failed future skips it.
      // Its return value is dropped and the original outcome passes through.
      ResultF(fut.andThen {
        case Success(r) if pf.isDefinedAt(r) => pf(r)
      })

    /**
     * A failed future becomes a successful one holding Error of the Throwable, so callers see
     * failures only as Error.
     */
    def flatten(implicit evE: E <:< Throwable, ctx: ExecutionContext): ResultF[Throwable, R] = ResultF {
      fut.map(_.errorMap(evE)).recover {
        case t: Throwable => Error(t)
      }
    }

    def errorMap[EE](f: E => EE)(implicit ctx: ExecutionContext): ResultF[EE, R] = ResultF {
      fut.map(_.errorMap(f))
    }

    /**
     * As with foreach, f is skipped when the future itself fails.
     */
    def onError(f: E => Unit)(implicit ctx: ExecutionContext): Unit = {
      fut.foreach(_.onError(f))
    }
  }

  case class Error[+E](error: E) extends Result[E, Nothing]
  case class Value[+R](value: R) extends Result[Nothing, R]
}
