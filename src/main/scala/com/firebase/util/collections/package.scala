package com.firebase.util

import com.firebase.util.result.{Error, Result, SideEffect, Value}

import scala.collection.GenTraversableOnce
import scala.collection.mutable

package object collections {

  implicit class MutableQueueExtensions[T](val underlying: mutable.Queue[T]) extends AnyVal {
    /**
     * Removes up to n items from the front, fewer if underlying runs out; n <= 0 removes nothing.
     */
    def dequeueN(n: Int): mutable.Queue[T] = {
      val q = mutable.Queue.empty[T]
      if (n <= 0) {
        return q
      }
      while (q.size < n && underlying.nonEmpty) {
        q += underlying.dequeue()
      }
      q
    }
  }

  implicit class GenTraversableExtensions[A, Repr](val trav: GenTraversableOnce[A]) extends AnyVal {
    def minByOption[B](f: (A) => B)(implicit cmp: Ordering[B]): Option[A] = {
      if (trav.isEmpty) {
        None
      } else {
        Some(trav.minBy(f))
      }
    }

    /**
     * accum changes only on a Value. The first Error stops the fold and is returned; otherwise the
     * final accumulator is.
     */
    def foldWhile[E, V](initial: V)(f: (V, A) => Result[E, V]): Result[E, V] = {
      var accum: V = initial
      val error = foreachWhile((value: A) => f(accum, value).map(accum = _))
      error.map(_ => accum)
    }

    /**
     * Stops at the first Error and returns it; the values f returns are discarded.
     */
    def foreachWhile[E](f: (A) => Result[E, _]): Result[E, Unit] = {
      var result: Result[E, Unit] = SideEffect.SUCCESS
      val iter = trav.toIterator
      while (iter.hasNext && result.isValue) {
        f(iter.next()) match {
          case _: Value[_] =>
          case e: Error[E] => result = e
        }
      }
      result
    }

    /**
     * Apply f to elements in the iterable in order until we receive a success value.  If no success
     * value is found, return the last error value found.
     *
     * This is useful when applying a series of alternatives that have a preferred order.  We proceed
     * through the iterable until we get a [[Value]], only considering errors after exhausting all
     * alternatives.
     *
     * To execute {@alpha}:
     *
     * {{{
     * all(a, b, c) {
     *   error(alpha)
     * }
     * }}}
     *
     * Applying `.firstSuccess` looks like this:
     *
     * {{{
     * Seq(a, b, c).firstSuccess { x =>
     *   error(x)
     * }
     * }}}
     *
     * @param func function to apply to elements of the iterable
     * @tparam M error type
     * @return either the first success, or if there are none the last error
     */
    def firstSuccess[M](func: A => Result[M, Unit]): Result[M, Unit] = {
      // The do-while calls next() before any hasNext check, so an empty input would fail there.
      require(trav.nonEmpty, "Can't find the first value on an empty iterable!")

      val it = trav.toIterator
      var result: Result[M, Unit] = null

      do {
        result = func(it.next())
      } while (it.hasNext && result.isError)

      result
    }
  }

  implicit class MapExtensions[K](val map: Map[K, Any]) extends AnyVal {
    def readString(key: K): Option[String] = map.get(key).flatMap {
      case v: String => Some(v)
      case _ => None
    }
    def readBoolean(key: K): Option[Boolean] = {
      // A missing key reads as false, but a present non-Boolean value gives None.
      if (!map.contains(key)) {
        Some(false)
      } else {
        map.get(key).flatMap {
          case v: Boolean => Some(v)
          case _ => None
        }
      }
    }
    def readLong(key: K): Option[Long] = {
      map.get(key).flatMap {
        case v: Long => Some(v)
        case v: Int => Some(v.toLong)
        // Truncates toward zero, e.g. 3.9 becomes 3.
        case v: Double => Some(v.toLong)
        case _ => None
      }
    }
    def readList(key: K): Option[List[Any]] = map.get(key).flatMap {
      case v: List[_] => Some(v)
      case _ => None
    }
    def readMap(key: K): Option[Map[K, Any]] = map.get(key).flatMap {
      // Only the value's type is checked; its key type is assumed to be K.
      case v: Map[_, _] => Some(v.asInstanceOf[Map[K, Any]])
      case _ => None
    }
  }

}
