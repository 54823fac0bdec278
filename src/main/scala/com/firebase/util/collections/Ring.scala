/*
 * Endlessly repeats a non-empty collection's elements in order.
 */
package com.firebase.util.collections

object Ring {

  def apply[A](values: Iterable[A]): Iterator[A] = {
    require(values.nonEmpty)

    Iterator.continually(values).flatten
  }

}
