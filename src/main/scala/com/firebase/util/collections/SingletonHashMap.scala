package com.firebase.util.collections

import java.util.concurrent.{Callable, ExecutionException}

import com.google.common.cache.{Cache, CacheBuilder}
import com.google.common.util.concurrent.UncheckedExecutionException

import scala.util.control.NoStackTrace
import scala.util.{Failure, Success, Try}

/**
 * Holds at most one instance per key. A missing instance is made by create on first get, and
 * concurrent gets of the same key wait for the one being made. When create yields None, nothing is
 * stored and the next get tries again.
 */
trait SingletonHashMap[T] {
  protected val hash: Cache[String, T] = CacheBuilder.newBuilder().build[String, AnyRef]().asInstanceOf[Cache[String, T]]

  protected def create(key: String): Option[T]

  /**
   * A failure in create comes back as Failure with create's own exception.
   */
  def get(key: String): Try[Option[T]] = {
    Try[Option[T]] {
      Some(hash.get(key, new Callable[T] {
        override def call(): T = create(key).getOrElse(throw SingletonHashMap.Absent)
      }))
    } recoverWith {
      case e @ (_: ExecutionException | _: UncheckedExecutionException) =>
        if (e.getCause eq SingletonHashMap.Absent) Success(None) else Failure(e.getCause)
    }
  }

  def put(key: String, elem: T): Unit = hash.put(key, elem)

  def purge(key: String): Unit = hash.invalidate(key)
}

object SingletonHashMap {
  private object Absent extends RuntimeException with NoStackTrace
}
