/*
 * Lower-cases keys before delegating get, purge and put to the parent map, so keys that differ
 * only in case share one entry.
 */
package com.firebase.util.collections

import scala.util._

trait CaseInsensitiveSingletonHashMap[T] extends SingletonHashMap[T] {

  override def get(key: String): Try[Option[T]] = {
    // A null key reads as absent instead of being lower-cased.
    Option(key) match {
      case None => Success(None)
      case Some(k) => super.get(k.toLowerCase)
    }
  }

  override def purge(key: String): Unit = {
    super.purge(key.toLowerCase)
  }

  override def put(key: String, elem: T): Unit = {
    super.put(key.toLowerCase, elem)
  }
}
