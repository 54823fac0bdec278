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

/**
 * Map of 2 to ARRAY_TO_RB_TREE_SIZE_THRESHOLD entries kept in two sorted arrays. The arrays are
 * never modified: every change copies them.
 */
private[map] final class FbArrayMap[A, +B](keys: Array[A], values: Array[B])(implicit val ordering: Ordering[A])
  extends IndexedFbMap[A, B] with Serializable {
  import FbArrayMap._

  override def size: Int = keys.length

  override protected def keyAt(i: Int): A = keys(i)

  override protected def valueAt(i: Int): B = values(i)

  /**
   * Growing past ARRAY_TO_RB_TREE_SIZE_THRESHOLD entries turns the map into an FbTreeMap.
   */
  override def updated[B1 >: B](key: A, value: B1): NonEmptyFbMap[A, B1] = {
    val i = search(key)
    val oldValues = values.asInstanceOf[Array[B1]]
    if (i >= 0) {
      new FbArrayMap(keys, replaceInArray(oldValues, i, value))
    } else {
      val pos = -(i + 1)
      val newKeys = addToArray(keys, pos, key)
      val newValues = addToArray(oldValues, pos, value)
      if (newKeys.length <= FbMap.ARRAY_TO_RB_TREE_SIZE_THRESHOLD) {
        new FbArrayMap(newKeys, newValues)
      } else {
        FbTreeMap.buildFromSortedSeqs(newKeys, newValues, newKeys.length)
      }
    }
  }

  override def -(key: A): FbMap[A, B] = {
    val i = search(key)
    if (i < 0) this
    else if (size == 2) FbMap.single(keys(1 - i), values(1 - i))
    else new FbArrayMap(removeFromArray(keys, i), removeFromArray(values, i))
  }

  override def mapValuesWithKey[C](f: (A, B) => C): NonEmptyFbMap[A, C] = {
    val newValues = new Array[Any](size)
    var i = 0
    while (i < size) {
      newValues(i) = f(keys(i), values(i))
      i += 1
    }
    new FbArrayMap(keys, newValues.asInstanceOf[Array[C]])
  }
}
