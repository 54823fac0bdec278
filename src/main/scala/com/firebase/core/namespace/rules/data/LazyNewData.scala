/*
 * Defers building NewData until something needs a value, priority, parent, child Data or change
 * set. The public constructor wraps NewData.create in a Guava memoized Supplier, so it runs at
 * most once. This object and every lazy child share that result. Before forcing,
 * newDataImmediateChild only records keys in location; after forcing, it descends the real data.
 */
package com.firebase.core.namespace.rules.data

import com.firebase.util.collections.path.Path
import com.firebase.util.data.{DataSnapshotNode, ReadContext, RequestContext, SparseSnapshotTree}
import com.google.common.base.{Supplier, Suppliers}

class LazyNewData private(private[this] val underlyingNewData: Supplier[NewData],
                          private[this] val location: Path) extends NewData {

  def this(requestContext: RequestContext,
           nsAccess: NamespaceAccess,
           toWrite: SparseSnapshotTree)
          (implicit rctx: ReadContext) {
    this(Suppliers.memoize(new Supplier[NewData] {
      override def get(): NewData = NewData.create(requestContext, nsAccess, toWrite)(rctx)
    }), Nil)
  }

  /**
   * Set only inside underlying's initializer, so newDataImmediateChild can check whether forcing
   * happened without causing it.
   */
  private[this] var initialized = false

  private[this] lazy val underlying: NewData = {
    initialized = true
    // Replays recorded keys from the root; for example, location List("a","b") yields
    // root.newDataImmediateChild("a").newDataImmediateChild("b").
    location.foldLeft(underlyingNewData.get()) { (data, child) =>
      data.newDataImmediateChild(child)
    }
  }

  override def newDataImmediateChild(childName: String): NewData = {
    if (initialized) {
      underlying.newDataImmediateChild(childName)
    } else {
      new LazyNewData(underlyingNewData, location :+ childName)
    }
  }

  override def immediateChild(childName: String): Data = {
    underlying.immediateChild(childName)
  }

  override def childrenWithNewData: Iterator[String] = underlying.childrenWithNewData

  override def relativeChangeAtPath(path: Path): SparseSnapshotTree = {
    underlying.relativeChangeAtPath(path)
  }

  override private[data] def calcValue(): Any = underlying.calcValue()

  override def calcPriority(): DataSnapshotNode = underlying.calcPriority()

  override def parent(): Option[Data] = underlying.parent()
}
