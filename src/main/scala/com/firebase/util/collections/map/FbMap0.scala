/*
 * Represents the empty sorted map, so every lookup, membership test and iterator yields nothing,
 * and filters, key removal and range views return this same instance. Adding an entry is the only
 * way out of the empty state: updated builds a one-entry FbMap1. The implicit ordering is kept as
 * a field even though nothing here compares keys.
 */
package com.firebase.util.collections.map

import scala.collection.immutable.{SortedMap, SortedSet}

private class FbMap0[A,+B](implicit val ordering: Ordering[A]) extends EmptyFbMap[A,B] with Serializable {
  override def size: Int =
    0

  override def get(key: A): Option[B] =
    None

  override def keySet: SortedSet[A] =
    SortedSet.empty

  override def filterKeys(p: A => Boolean): SortedMap[A,B] =
    this

  override def isEmpty: Boolean =
    true

  override def getOrElse[V1 >: B](key: A, default: => V1): V1 =
    default

  override def apply(key: A): B =
    // No key is ever present, so every call goes to default(key).
    default(key)

  override def contains(key: A): Boolean =
    false

  override def keysIterator: Iterator[A] =
    Iterator.empty

  override def keys: Iterable[A] =
    Iterable.empty

  override def values: Iterable[B] =
    Iterable.empty

  override def valuesIterator: Iterator[B] =
    Iterator.empty

  override def filterNot (p: ((A,B)) => Boolean): FbMap0[A,B] = this

  /**
   * A fresh empty map is returned instead of this because the value type changes from B to C.
   */
  override def mapValuesWithKey[C](f: (A,B) => C): FbMap[A,C] =
    FbMap.empty[A,C]

  /**
   * For example, updated(k, v) gives an FbMap1 holding just the pair (k, v).
   */
  override def updated[V1>:B](key: A, value: V1): NonEmptyFbMap[A,V1] =
    new FbMap1[A,V1](key, value)

  def - (key:A): FbMap0[A,B] = this

  override def rangeImpl(from : Option[A], until : Option[A]): FbMap0[A,B] = this

  override def iterator: Iterator[(A,B)] = Iterator.empty

  override def foreach2[U](fun2: (A,B) => U): Unit = { }
  override def iteratorFrom(start: A): Iterator[(A,B)] =
    Iterator.empty
  override def keysIteratorFrom(start: A): Iterator[A] =
    Iterator.empty
  override def valuesIteratorFrom(start: A): Iterator[B] =
    Iterator.empty
  override def reverseIterator: Iterator[(A,B)] = Iterator.empty
  override def reverseIteratorFrom(start: A): Iterator[(A, B)] =
    Iterator.empty

  override def reverseValuesIterator: Iterator[B] =
    Iterator.empty

  override def reverseValuesIteratorFrom(start: A): Iterator[B] =
    Iterator.empty
}
