package com.firebase.util.collections.map

/**
 * Base of the maps that hold their entries in key order by position, so lookups are binary
 * searches and iterators walk positions.
 */
private[map] trait IndexedFbMap[A, +B] extends NonEmptyFbMap[A, B] {
  protected def keyAt(i: Int): A

  protected def valueAt(i: Int): B

  /**
   * The position of key, or -(insertion point) - 1 when it is absent.
   */
  protected final def search(key: A): Int = {
    var lo = 0
    var hi = size - 1
    while (lo <= hi) {
      val mid = (lo + hi) >>> 1
      val cmp = ordering.compare(keyAt(mid), key)
      if (cmp < 0) lo = mid + 1
      else if (cmp > 0) hi = mid - 1
      else return mid
    }
    -(lo + 1)
  }

  /**
   * The first position whose key is not below key.
   */
  private def lowerBound(key: A): Int = {
    val i = search(key)
    if (i >= 0) i else -(i + 1)
  }

  /**
   * The last position whose key is not above key, -1 if there is none.
   */
  private def upperBound(key: A): Int = {
    val i = search(key)
    if (i >= 0) i else -(i + 1) - 1
  }

  private def entryAt(i: Int): (A, B) = (keyAt(i), valueAt(i))

  override def get(key: A): Option[B] = {
    val i = search(key)
    if (i >= 0) Some(valueAt(i)) else None
  }

  override def contains(key: A): Boolean = search(key) >= 0

  override def iterator: Iterator[(A, B)] = Iterator.range(0, size).map(entryAt)

  override def keysIterator: Iterator[A] = Iterator.range(0, size).map(keyAt)

  override def valuesIterator: Iterator[B] = Iterator.range(0, size).map(valueAt)

  override def iteratorFrom(key: A): Iterator[(A, B)] = Iterator.range(lowerBound(key), size).map(entryAt)

  override def keysIteratorFrom(key: A): Iterator[A] = Iterator.range(lowerBound(key), size).map(keyAt)

  override def valuesIteratorFrom(key: A): Iterator[B] = Iterator.range(lowerBound(key), size).map(valueAt)

  override def reverseIterator: Iterator[(A, B)] = Iterator.range(size - 1, -1, -1).map(entryAt)

  override def reverseIteratorFrom(key: A): Iterator[(A, B)] = Iterator.range(upperBound(key), -1, -1).map(entryAt)

  override def reverseValuesIterator: Iterator[B] = Iterator.range(size - 1, -1, -1).map(valueAt)

  override def reverseValuesIteratorFrom(key: A): Iterator[B] = Iterator.range(upperBound(key), -1, -1).map(valueAt)

  override def foreach2[U](f: (A, B) => U): Unit = {
    var i = 0
    while (i < size) {
      f(keyAt(i), valueAt(i))
      i += 1
    }
  }

  override def foreach[U](f: ((A, B)) => U): Unit = foreach2((k, v) => f((k, v)))

  override def slice(from: Int, until: Int): FbMap[A, B] = fromPositions(from max 0, until min size)

  override def rangeImpl(from: Option[A], until: Option[A]): FbMap[A, B] =
    fromPositions(from.fold(0)(lowerBound), until.fold(size)(lowerBound))

  private def fromPositions(lo: Int, hi: Int): FbMap[A, B] = {
    if (lo == 0 && hi == size) this
    else if (lo >= hi) FbMap.empty
    else FbMap.buildFromSortedSeqs((lo until hi).map(keyAt), (lo until hi).map(valueAt), hi - lo)
  }
}
