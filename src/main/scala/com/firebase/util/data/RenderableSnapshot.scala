package com.firebase.util.data

import com.firebase.util.collections.RenderRange
import com.firebase.util.collections.path.Priority
import com.firebase.util.logging.Logging

import scala.annotation.tailrec
import scala.collection.mutable.ListBuffer

/**
 * Data to send to a client as a put, a merge or a range; see the companion for the builders.
 */
trait RenderableSnapshot {
  /**
   * Returns true if this renderable is an empty update
   */
  def isEmpty: Boolean

  /**
   * The approximate number of bytes when serialized
   */
  def byteCount: Long
}

/**
 * Contains all the pieces needed to render a snapshot
 */
object RenderableSnapshot extends Logging {

  /**
   * Merges old children and new children, both in index order. In-range new children go to inView.
   * Names that were added, removed, or touched by changed go to ofInterest. Each recursive call
   * must stay in tail position.
   */
  @tailrec
  private def walkChildren(renderRange: List[RenderRange[NamedSnapshot]],
                           oldChildren: List[NamedSnapshot],
                           newChildren: SnapshotChildrenNavigator,
                           ofInterest: ListBuffer[String],
                           inView: ListBuffer[NamedSnapshot],
                           changed: SparseSnapshotTree,
                           ordering: IndexDefinition[_]): Unit = {
    // With no new children or ranges left, every remaining old child is out of view. It is
    // reported only if changed has an entry for it.
    if (newChildren.isEmpty || renderRange.isEmpty) {
      oldChildren.foreach {
        nextOldChild => {
          // This must have been been removed
          if (changed.childIsDefined(nextOldChild.name)) {
            ofInterest.append(nextOldChild.name)
          }
        }
      }
    } else {
      val range = renderRange.head
      val nextChild = newChildren.head
      if (range.contains(nextChild)) {
        if (oldChildren.nonEmpty) {
          val nextOldChild = oldChildren.head
          // Both sides follow the same ordering, so an old head below the new head is missing from
          // the new data.
          if (ordering.lt(nextOldChild, nextChild)) {
            // Something was removed
            if (changed.childIsDefined(nextOldChild.name)) {
              ofInterest.append(nextOldChild.name)
            }
            walkChildren(renderRange, oldChildren.tail, newChildren, ofInterest, inView, changed, ordering)
          } else if (ordering.gt(nextOldChild, nextChild)) {
            // Something was added
            inView.append(nextChild)
            // Added children are always reported, whether or not changed mentions them.
            ofInterest.append(nextChild.name)
            newChildren.next()
            walkChildren(renderRange, oldChildren, newChildren, ofInterest, inView, changed, ordering)
          } else {
            // There was a value before and now
            inView.append(nextChild)
            // A child present before and after is reported only when changed touches it.
            if (changed.childIsDefined(nextChild.name)) {
              ofInterest.append(nextChild.name)
            }
            newChildren.next()
            walkChildren(renderRange, oldChildren.tail, newChildren, ofInterest, inView, changed, ordering)
          }
        } else {
          // Something was added
          inView.append(nextChild)
          ofInterest.append(nextChild.name)
          newChildren.next()
          walkChildren(renderRange, oldChildren, newChildren, ofInterest, inView, changed, ordering)
        }
      } else {
        // If this range ends before the next child, move to the next range. Otherwise the child
        // lies before the range start, so skip ahead.
        if (range < nextChild) {
          // We'll never get to any of the other children;
          walkChildren(renderRange.tail, oldChildren, newChildren, ofInterest, inView, changed, ordering)
        } else {
          // we can skip all the children before the first one we are interested in,
          newChildren.skipTo(range.start)
          walkChildren(renderRange, oldChildren, newChildren, ofInterest, inView, changed, ordering)
        }
      }
    }
  }

  /**
   * Walks through data and returns the children that we care about and the relevant changes
   */
  def constrainData(data: DataSnapshotNode,
                    existingChildren: List[NamedSnapshot],
                    renderList: List[RenderRange[NamedSnapshot]],
                    changed: SparseSnapshotTree,
                    index: IndexDefinition[_]): Option[ConstrainResult] = {
    val accum: ListBuffer[String] = new ListBuffer[String]()
    val inViewChildren: ListBuffer[NamedSnapshot] = new ListBuffer[NamedSnapshot]()
    val navigator = data match {
      // Leaves and null have no children. The walk then sees nothing new and reports only changed
      // old children.
      case _: SnapshotLeafNode[_] => SnapshotChildrenNavigator.empty
      case SnapshotNullNode => SnapshotChildrenNavigator.empty
      case childrenNode: SnapshotChildrenNode => childrenNode.children.snapshotNavigator(index)
    }
    walkChildren(renderList, existingChildren, navigator, accum, inViewChildren, changed, index)
    // Returns None when nothing is of interest, even if some children are in view.
    if (accum.nonEmpty) {
      // The Priority child is dropped from inView, but its name can still be among the update
      // keys.
      Some(ConstrainResult(data, inViewChildren.toList.filterNot(_.name == Priority), accum.toList))
    } else {
      None
    }
  }

  def any(sparseSnap: SparseSnapshotTree): RenderableSnapshot = {
    // Left carries a whole value and becomes a put. Right carries per-child subtrees and becomes a
    // merge.
    sparseSnap.value match {
      case Left(data) => forPut(data)
      case Right(childMap) => forMerge(childMap)
    }
  }

  def forMerge(childMap: Map[String, SparseSnapshotTree]): SparseMergeRenderable = {
    SparseMergeRenderable(childMap)
  }

  def forMerge(snap: SnapshotChildren): SnapshotMergeRenderable = {
    SnapshotMergeRenderable(new SnapshotChildrenNode(snap))
  }

  def forMerge(namedSnaps: List[NamedSnapshot]): RenderConstraintMergeRenderable = {
    RenderConstraintMergeRenderable(namedSnaps)
  }

  def forPut(snap: DataSnapshotNode): SnapshotPutRenderable = {
    SnapshotPutRenderable(snap)
  }

  def forPut(namedSnaps: List[NamedSnapshot]): RenderConstraintPutRenderable = {
    RenderConstraintPutRenderable(namedSnaps)
  }

}
