package com.firebase.util.collections.tree

import java.util.concurrent.atomic.AtomicReference

import com.firebase.util.collections.path.Path
import com.firebase.util.memory.CanSize

/**
 * A wrapper for [[Tree]] that makes it mutable and thread-safe.
 * @tparam T The tree value type
 */
class ConcurrentTree[T: CanSize] {

  /**
   * Serializes the read-modify-write in setValue and remove so concurrent updates are not lost;
   * set and clear also take it; get reads the AtomicReference without taking it.
   */
  private val lock = new Object()
  private val _underlying = new AtomicReference(Tree.empty[T])

  /**
   * Truncates the tree to an empty state.
   */
  def clear() = lock.synchronized { _underlying.set(Tree.empty[T]) }

  /**
   * Gets the underlying, immutable instance of [[Tree]].
   */
  def get: Tree[T] = _underlying.get()

  /**
   * Sets the underlying, immutable instance of [[Tree]].
   * 
   * @param tree The new underlying tree
   */
  def set(tree: Tree[T]) = lock.synchronized { _underlying.set(tree) }

  /**
   * Sets the value at a given path, potentially overwriting anything that was there before.
   *
   * @param path The path to set
   * @param value The new value for the path
   */
  def setValue(path: Path, value: T): Unit =
    lock.synchronized {
      // The read and the write must happen under one hold of the lock, or two writers could start
      // from the same tree and one update would be dropped.
      _underlying.set(_underlying.get.set(path, value))
    }

  /**
   * Removes any value at the given path. Will also remove the path from its parent if its parent
   * becomes empty as a result.
   *
   * @param path The path to remove.
   */
  def remove(path: Path): Unit =
    lock.synchronized {
      // removed returns a pair; only its first element, the new tree, is kept.
      _underlying.set(_underlying.get.removed(path)._1)
    }
}
