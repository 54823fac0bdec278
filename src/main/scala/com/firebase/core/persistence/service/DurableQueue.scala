/*
 * Closable queue whose entries are addressed by the Long id that pushBack returns and remove
 * accepts; peekFront yields entries sorted by id.
 */
package com.firebase.core.persistence.service

import scala.collection.SortedMap

abstract class DurableQueue[T] extends AutoCloseable {
  def peekFront(count: Int): SortedMap[Long, T]

  def pushBack(value: T): Long

  def remove(id: Long): Unit
}
