package com.firebase.util.collections.map

import java.lang.System._

private[map] object FbArrayMap {
  /**
   * Returns a new array one longer, with value at pos, where pos ranges from 0 to array.size.
   * Example: [a, c] with pos 1 and b gives [a, b, c].
   */
  private def addToArray[A](array: Array[A], pos: Int, value: A): Array[A] = {
    val newSize = array.size + 1
    // No ClassTag for A is available, so the array is allocated as Array[Any] and cast.
    val newArray = new Array[Any](newSize)

    // Copy the old values before the pivot point
    arraycopy(array, 0, newArray, 0, pos)

    // Add the new value
    newArray(pos) = value

    // Copy the old values starting from the pivot point
    arraycopy(array, pos, newArray, pos + 1, newSize - pos - 1)

    newArray.asInstanceOf[Array[A]]
  }

  /**
   * Example: [a, b, c] with pos 1 gives [a, c]. The source array is left unchanged.
   */
  private def removeFromArray[A](array: Array[A], pos: Int): Array[A] = {
    val newSize = array.size - 1
    val newArray = new Array[Any](newSize)

    // Copy the old values before the pivot point
    arraycopy(array, 0, newArray, 0, pos)

    // Copy the old values starting from the pivot point
    arraycopy(array, pos + 1, newArray, pos, newSize - pos)

    newArray.asInstanceOf[Array[A]]
  }

  /**
   * Copies before writing so the source array keeps its old value.
   */
  private def replaceInArray[A](array: Array[A], pos: Int, value: A): Array[A] = {
    val copiedArray = copyArray(array)
    copiedArray(pos) = value
    copiedArray
  }

  private def copyArray[A](array: Array[A]): Array[A] = {
    val newArray = new Array[Any](array.size)
    arraycopy(array, 0, newArray, 0, array.size)
    newArray.asInstanceOf[Array[A]]
  }

  private[collections] def buildFromSortedSeqs[A, B](keys: IndexedSeq[A],
                                                     values: IndexedSeq[B],
                                                     size: Int)
                                                    (implicit ordering: Ordering[A]) = {
    val keyArray = new Array[Any](size)
    val valueArray = new Array[Any](size)
    for (i <- 0 until size) {
      keyArray(i) = keys(i)
      valueArray(i) = values(i)
    }

    new FbArrayMap(keyArray.asInstanceOf[Array[A]], valueArray.asInstanceOf[Array[B]])
  }
}
