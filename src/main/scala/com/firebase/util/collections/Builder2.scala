package com.firebase.util.collections

import collection.mutable.Builder

/**
 * A builder for objects with two elements. Easier to extend than mutable.Builder since it already
 * converts tupled to non-tupled.
 */
trait Builder2[-Elem1, -Elem2, +To] extends Builder[(Elem1, Elem2), To] {
  def +=(elem: (Elem1, Elem2)): this.type = +=(elem._1, elem._2)
  def +=(elem1: Elem1, elem2: Elem2): this.type
}
