/*
 * Interface for recording paths that are read, with a reset; the singleton below discards every
 * call.
 */
package com.firebase.core.namespace.rules.data

import com.firebase.util.collections.path.Path

trait ReadTracker {
  def trackRead(path: Path)

  def reset()
}

/**
 * Does nothing.  Used for calculating newData.
 */
object NoOpReadTracker extends ReadTracker {
  override def trackRead(path: Path): Unit = {}

  override def reset(): Unit = {}
}
