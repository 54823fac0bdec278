/*
 * Stands in for newData where none applies: child navigation always returns the same object, so
 * walking any path succeeds, while asking for value, priority, parent, changes or child names
 * throws an AssertionError.
 */
package com.firebase.core.namespace.rules.data

import com.firebase.util.collections.path.Path
import com.firebase.util.data._

import scala.collection.Iterator

object NoNewData extends NewData {
  override def immediateChild(child: String): NoNewData.type = this

  override def newDataImmediateChild(child: String): NoNewData.type = this

  /**
   * Failure is deferred to these evaluations, so building child references alone never throws.
   */
  override def calcValue(): Nothing = throw new AssertionError("Evaluating newData inside a read rule?")

  override def calcPriority(): Nothing = throw new AssertionError("Evaluating newData inside a read rule?")

  override def relativeChangeAtPath(path: Path): SparseSnapshotTree = throw new AssertionError("Evaluating newData inside a read rule?")

  override def parent(): Option[Data] = throw new AssertionError("Evaluating newData inside a read rule?")

  override def childrenWithNewData: Iterator[String] = throw new AssertionError("Evaluating newData inside a read rule?")
}
