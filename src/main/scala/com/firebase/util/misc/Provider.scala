/*
 * A Guava Supplier whose implementations also accept callbacks taking two T values.
 */
package com.firebase.util.misc

import com.google.common.base.Supplier

trait Provider[T] extends Supplier[T] {
  def get(): T
  def subscribe(f: (T, T) => Unit): Unit
}
