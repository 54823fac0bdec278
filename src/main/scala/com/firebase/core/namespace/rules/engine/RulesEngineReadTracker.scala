/*
 * Records the paths passed to trackRead by prepending them, so the newest comes first and
 * duplicates are kept; reset empties the list.
 */
package com.firebase.core.namespace.rules.engine

import com.firebase.core.namespace.rules.data.ReadTracker
import com.firebase.util.collections.path.Path

class RulesEngineReadTracker extends ReadTracker {
  private var mReadPaths: List[Path] = Nil

  def readPaths: List[Path] = mReadPaths

  def trackRead(path: Path): Unit = mReadPaths ::= path

  def reset(): Unit = mReadPaths = Nil
}
