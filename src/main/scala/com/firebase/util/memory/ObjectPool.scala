package com.firebase.util.memory

import scala.collection.generic.Clearable
import scala.collection.mutable

/**
 * Keeps up to limit released objects for reuse. Released objects are cleared before they are
 * handed out again. Not thread-safe.
 */
final class ObjectPool[T <: Clearable](limit: Int, create: () => T) {
  private val free = new mutable.ArrayStack[T]()

  def acquire(): T = if (free.isEmpty) create() else free.pop()

  def release(obj: T): Unit = {
    if (free.size < limit) {
      obj.clear()
      free.push(obj)
    }
  }
}

object ObjectPool {
  def withLimit[T <: Clearable](limit: Int)(create: => T): ObjectPool[T] = new ObjectPool[T](limit, () => create)
}
