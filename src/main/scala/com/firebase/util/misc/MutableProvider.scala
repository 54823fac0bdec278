/*
 * Holds a changeable value and calls each subscribed callback with the old and new values whenever
 * set changes it.
 */
package com.firebase.util.misc

class MutableProvider[T](var value: T) extends Provider[T] {
  var callbacks: Set[(T, T) => Unit] = Set()

  override def get(): T = value
  override def subscribe(f: (T, T) => Unit): Unit = { callbacks = callbacks + f }

  def set(newValue: T): Unit = {
    val oldValue = value
    value = newValue

    if (oldValue != newValue) {
      try {
        callbacks.foreach(_(oldValue, value))
      } catch {
        // If a callback throws, the old value is restored and the exception is rethrown.
        case e: Throwable =>
          value = oldValue
          throw e
      }
    }
  }

}
