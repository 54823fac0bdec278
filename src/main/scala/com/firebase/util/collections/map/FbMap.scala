/*
 * Defines the common sorted map type and the factory that picks a representation by size: FbMap0
 * for no entries, FbMap1 for one, FbArrayMap up to ARRAY_TO_RB_TREE_SIZE_THRESHOLD, FbBigArrayMap
 * when the BigMapThreshold flag allows, and FbTreeMap otherwise. Entry-based operations in the
 * trait lean on slice, updated and the builder, and FbMapBuilder sorts unsorted pairs before
 * handing them to buildFromSortedSeqs.
 */
package com.firebase.util.collections.map

import scala.annotation.unchecked.{ uncheckedVariance => uV }
import scala.collection.generic._
import collection._

import com.firebase.util.misc.FeatureFlags
import com.firebase.util.collections.FbCompositeSeq

/**
 * Common trait for all FbMap implementations
 */
trait FbMap[A, +B] extends immutable.SortedMap[A, B]
                      with SortedMapLike[A, B, FbMap[A, B]] {

  override protected[this] def newBuilder: FbMapBuilder[A, B @uV] = new FbMapBuilder[A, B]()(ordering)
  override def empty: FbMap[A, B] = FbMap.empty(ordering)

  override def mapValues[C](f: B => C): FbMap[A, C] = mapValuesWithKey { (_, v) => f(v) }

  def mapValuesWithKey[C](f: (A, B) => C): FbMap[A, C]

  override def drop(n: Int): FbMap[A, B] = slice(n, size)

  override def take(n: Int): FbMap[A, B] = slice(0, n)

  /**
   * Counts from the end become counts from the start: with 10 entries, dropRight(3) is take(7).
   */
  override def dropRight(n: Int): FbMap[A, B] = take(size - n)

  override def takeRight(n: Int): FbMap[A, B] = drop(size - n)

  override def size: Int

  def foreach2[U](f: (A, B) => U): Unit

  override def iteratorFrom(key: A): Iterator[(A, B)]

  override def valuesIteratorFrom(key: A): Iterator[B]

  def reverseIterator: Iterator[(A, B)]

  def reverseIteratorFrom(key: A): Iterator[(A, B)]

  def reverseValuesIterator: Iterator[B]

  def reverseValuesIteratorFrom(key: A): Iterator[B]

  override def splitAt(n: Int) = (take(n), drop(n))

  override def init: FbMap[A, B] = {
    // init and tail throw on an empty map; otherwise both go through slice.
    if(isEmpty) { throw new UnsupportedOperationException("init on empty FbMap") }
    else slice(0, size - 1)
  }
  override def tail: FbMap[A, B] = {
    if(isEmpty) { throw new UnsupportedOperationException("tail on empty FbMap") }
    else slice(1, size)
  }

  override def +[B1 >: B](kv: (A, B1)): NonEmptyFbMap[A, B1] = updated(kv._1, kv._2)

  /**
   * Concrete only so that it takes the place of SortedMap.updated; every map type overrides it.
   */
  override def updated[B1 >: B](key: A, value: B1): NonEmptyFbMap[A, B1] = {
    // Rebuilds the whole map, copying every entry into a new builder before adding the pair, so
    // its cost grows with the map's size.
    val builder = new FbMapBuilder[A, B1]()(ordering)
    foreach2(builder += (_, _))
    (builder += (key, value)).result().asInstanceOf[NonEmptyFbMap[A, B1]]
  }

  override def -(key: A): FbMap[A, B]

  override def rangeImpl(from: Option[A], until: Option[A]): FbMap[A, B]
}

object FbMap extends ImmutableSortedMapFactory[FbMap] {
  val ARRAY_TO_RB_TREE_SIZE_THRESHOLD = 25
  val DEFAULT_TREE_TO_BIG_ARRAYMAP_SIZE_THRESHOLD = 10000

  override def empty[A, B](implicit ord: Ordering[A]): FbMap[A, B] = new FbMap0[A, B]()(ord)
  override def newBuilder[A, B](implicit ord: Ordering[A]): FbMapBuilder[A, B] =
    new FbMapBuilder[A, B]()(ord)

  implicit def canBuildFrom[A, B](implicit ord: Ordering[A]): CanBuildFrom[FbMap[_, _], (A, B), FbMap[A, B]] = new SortedMapCanBuildFrom[A, B] {
    override def apply() = newBuilder[A, B]
  }

  private[collections] def single[K, V](key: K, value: V)(implicit ord: Ordering[K]): NonEmptyFbMap[K, V] = new FbMap1[K, V](key, value)

  /**
   * Chooses the representation from size alone and relies on the caller: keys must already be in
   * ord order and both seqs must hold at least size elements, since only the first size are read.
   * Size 20 gives an FbArrayMap; size 500 gives an FbTreeMap unless the flag is between 0 and 500.
   */
  def buildFromSortedSeqs[A, B](keys: IndexedSeq[A],
                                                     values: IndexedSeq[B],
                                                     size: Int,
                                                     noCopy: Boolean = false)
                                                    (implicit ord: Ordering[A]): FbMap[A, B] = {
    if (size == 0) {
      FbMap.empty(ord)
    }
    else if (size == 1) {
      FbMap.single(keys.head, values.head)
    }
    else if (size <= ARRAY_TO_RB_TREE_SIZE_THRESHOLD) {
      FbArrayMap.buildFromSortedSeqs(keys, values, size)
    }
    else if (useBigArrayMap(size)) {
      // With noCopy and exact lengths the seqs are adopted as they are; otherwise the first size
      // elements are copied into new composite seqs.
      if (noCopy && size == keys.size && size == values.size) {
        FbBigArrayMap.fromSortedSeqs(keys, values)
      } else {
        val keyBuilder = FbCompositeSeq.newBuilder[A]
        val valueBuilder = FbCompositeSeq.newBuilder[B]

        keyBuilder.sizeHint(size)
        valueBuilder.sizeHint(size)
        (keyBuilder ++= (keys iterator) take size)
        (valueBuilder ++= (values iterator) take size)

        FbBigArrayMap.fromSortedSeqs(keyBuilder.result(), valueBuilder.result())
      }
    }
    else {
      FbTreeMap.buildFromSortedSeqs(keys, values, size)
    }
  }

  /**
   * A negative flag value disables big array maps. With a threshold of 10000, 30000 entries give a
   * big array map and 9999 a tree map.
   */
  def useBigArrayMap(size: Int) = {
    val threshold = FeatureFlags.BigMapThreshold.value
    threshold >= 0 && size >= threshold
  }
}
