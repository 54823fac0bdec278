package com.firebase.util

import java.util

/**
 * Stable in-place sorts of array ranges [from, until).
 */
object FbSorting {
  private final val InsertionSortThreshold = 16

  def sort[A <: AnyRef](a: Array[A], from: Int, until: Int, ord: Ordering[A]): Unit =
    util.Arrays.sort(a.asInstanceOf[Array[AnyRef]], from, until, ord.asInstanceOf[Ordering[AnyRef]])

  /**
   * Sorts keys by ord and moves each value along with its key, so keys(i) and values(i) stay
   * paired. Equal keys keep their order. Already sorted input costs one comparison per entry.
   */
  def sortAssociativeArrays[K <: AnyRef, V <: AnyRef](keys: Array[K], values: Array[V], from: Int, until: Int)
                                                     (implicit ord: Ordering[K]): Unit = {
    if (until - from > 1) {
      val k = keys.asInstanceOf[Array[AnyRef]]
      val v = values.asInstanceOf[Array[AnyRef]]
      mergeSort(util.Arrays.copyOf(k, until), util.Arrays.copyOf(v, until), k, v, from, until, ord.asInstanceOf[Ordering[AnyRef]])
    }
  }

  /**
   * Sorts [lo, hi) of dstK/dstV. srcK/srcV must hold the same entries there; they are used as
   * scratch space, the two roles swapping at each level.
   */
  private def mergeSort(srcK: Array[AnyRef], srcV: Array[AnyRef], dstK: Array[AnyRef], dstV: Array[AnyRef],
                        lo: Int, hi: Int, ord: Ordering[AnyRef]): Unit = {
    if (hi - lo <= InsertionSortThreshold) {
      var i = lo + 1
      while (i < hi) {
        val k = dstK(i)
        val v = dstV(i)
        var j = i
        while (j > lo && ord.compare(dstK(j - 1), k) > 0) {
          dstK(j) = dstK(j - 1)
          dstV(j) = dstV(j - 1)
          j -= 1
        }
        dstK(j) = k
        dstV(j) = v
        i += 1
      }
    } else {
      val mid = (lo + hi) >>> 1
      mergeSort(dstK, dstV, srcK, srcV, lo, mid, ord)
      mergeSort(dstK, dstV, srcK, srcV, mid, hi, ord)
      if (ord.compare(srcK(mid - 1), srcK(mid)) <= 0) {
        // The halves are already in order.
        System.arraycopy(srcK, lo, dstK, lo, hi - lo)
        System.arraycopy(srcV, lo, dstV, lo, hi - lo)
      } else {
        var i = lo
        var p = lo
        var q = mid
        while (i < hi) {
          if (q >= hi || (p < mid && ord.compare(srcK(p), srcK(q)) <= 0)) {
            dstK(i) = srcK(p)
            dstV(i) = srcV(p)
            p += 1
          } else {
            dstK(i) = srcK(q)
            dstV(i) = srcV(q)
            q += 1
          }
          i += 1
        }
      }
    }
  }
}
