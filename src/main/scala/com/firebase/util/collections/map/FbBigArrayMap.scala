package com.firebase.util.collections.map

import com.firebase.util.collections.FbCompositeSeq

object FbBigArrayMap {

  private[collections] def fromSortedSeqs[A, B](keys: IndexedSeq[A],
                                                values: IndexedSeq[B])
                                               (implicit o: Ordering[A]): FbMap[A, B] = {
    // Keys and values must pair up one to one. Empty input yields the empty map, not an
    // FbBigArrayMap_2.
    require(keys.size == values.size)
    if (keys.isEmpty) {
      FbMap.empty
    }
    else {
      new FbBigArrayMap_2(keys, values)
    }
  }

  /**
   * Listeners told the size of each big array map created, and of each one turned into a tree.
   */
  object Stats {
    @volatile private var createListeners: List[Int => Unit] = Nil
    @volatile private var convertListeners: List[Int => Unit] = Nil

    def registerCreateListener(listener: Int => Unit): Unit = synchronized { createListeners ::= listener }

    def registerConvertListener(listener: Int => Unit): Unit = synchronized { convertListeners ::= listener }

    private[map] def created(size: Int): Unit = createListeners.foreach(_(size))

    private[map] def converted(size: Int): Unit = convertListeners.foreach(_(size))
  }
}

/**
 * Large read-mostly map kept in sorted seqs. Reads never copy; the first change turns it into an
 * FbTreeMap, so later changes cost O(log n).
 */
private[map] final class FbBigArrayMap_2[A, +B](keys: IndexedSeq[A], values: IndexedSeq[B])(implicit val ordering: Ordering[A])
  extends IndexedFbMap[A, B] with Serializable {
  FbBigArrayMap.Stats.created(keys.size)

  override def size: Int = keys.size

  override protected def keyAt(i: Int): A = keys(i)

  override protected def valueAt(i: Int): B = values(i)

  private def toTreeMap: FbTreeMap[A, B] = {
    FbBigArrayMap.Stats.converted(size)
    FbTreeMap.buildFromSortedSeqs(keys, values, size)
  }

  override def updated[B1 >: B](key: A, value: B1): NonEmptyFbMap[A, B1] = toTreeMap.updated(key, value)

  override def -(key: A): FbMap[A, B] = if (contains(key)) toTreeMap - key else this

  override def mapValuesWithKey[C](f: (A, B) => C): NonEmptyFbMap[A, C] = {
    val newValues = FbCompositeSeq.newBuilder[C]
    newValues.sizeHint(size)
    foreach2 { (k, v) => newValues += f(k, v) }
    new FbBigArrayMap_2(keys, newValues.result())
  }
}
