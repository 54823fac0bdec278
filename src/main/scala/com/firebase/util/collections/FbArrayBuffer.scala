/*
 * Sorts an ArrayBuffer in place by passing its backing array and element count to FbSorting.
 */
package com.firebase.util.collections

import com.firebase.util.FbSorting

import scala.collection.mutable

object FbArrayBuffer {
  val initialSize = 16

}

class FbArrayBuffer[A](inital:Int = FbArrayBuffer.initialSize) extends mutable.ArrayBuffer[A](inital) {

  def sort(implicit ord: Ordering[A]): Unit = {
    // Wraps ord as an Ordering over Any by casting each element back to A.
    val ordering = Ordering.by((x:Any) => x.asInstanceOf[A])(ord)
    rawSort(ordering)
  }

  def rawSort(ordering: Ordering[Any]): Unit = {
    val ord = ordering.asInstanceOf[Ordering[AnyRef]]
    FbSorting.sort(array, 0, size0, ord)
  }
}
