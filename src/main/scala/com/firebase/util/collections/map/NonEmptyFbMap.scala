package com.firebase.util.collections.map

/**
 * Represents an FbMap with at least one element
 */
trait NonEmptyFbMap[A, +B] extends FbMap[A, B] {

  override def mapValuesWithKey[C](f: (A, B) => C): NonEmptyFbMap[A, C]

  /**
   * Map values to a different value
   */
  override def mapValues[C](f: B => C): NonEmptyFbMap[A, C] = mapValuesWithKey { case (_, v) =>
    f(v)
  }

  /**
   * @return `Some((value, map))` when the key exists in the map, where the `value` is the value
   * for the `key` and the `map` is identical to this `FbMap` except that it does not contain the
   * given `key`; `None` if it doesn't exist
   */
  def checkedRemove(key: A): Option[(B, FbMap[A, B])] =
    // A missing key returns None without computing the removal.
    get(key).map(value => value -> (this - key))
}

object NonEmptyFbMap {
  /**
   * Assumes every FbMap is either a NonEmptyFbMap or an EmptyFbMap. Any other subtype throws a
   * MatchError here.
   */
  def check[A, B](map: FbMap[A, B]): Option[NonEmptyFbMap[A, B]] = map match {
    case nonempty: NonEmptyFbMap[A, B] => Some(nonempty)
    case _: EmptyFbMap[A, B] => None
  }
}
