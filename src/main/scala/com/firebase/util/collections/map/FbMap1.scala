/*
 * Keeps its one entry in two constructor fields, and every position lookup returns that entry
 * whatever the index. Adding a different key grows the map into a two-entry FbArrayMap in ordering
 * order, and removing the key gives the empty map.
 */
package com.firebase.util.collections.map

/**
 * Map with exactly one entry.
 */
private[map] final class FbMap1[A, +B](key: A, value: B)(implicit val ordering: Ordering[A]) extends IndexedFbMap[A, B] with Serializable {
  override def size: Int = 1

  override protected def keyAt(i: Int): A = key

  override protected def valueAt(i: Int): B = value

  /**
   * Example: with key 5, updated(3, v) compares below and builds arrays (3, 5) and (v, value).
   */
  override def updated[B1 >: B](k: A, v: B1): NonEmptyFbMap[A, B1] = {
    val cmp = ordering.compare(k, key)
    if (cmp == 0) new FbMap1[A, B1](k, v)
    else if (cmp < 0) new FbArrayMap[A, B1](Array[Any](k, key).asInstanceOf[Array[A]], Array[Any](v, value).asInstanceOf[Array[B1]])
    else new FbArrayMap[A, B1](Array[Any](key, k).asInstanceOf[Array[A]], Array[Any](value, v).asInstanceOf[Array[B1]])
  }

  override def -(k: A): FbMap[A, B] = if (ordering.equiv(k, key)) FbMap.empty else this

  override def mapValuesWithKey[C](f: (A, B) => C): NonEmptyFbMap[A, C] = new FbMap1[A, C](key, f(key, value))
}
