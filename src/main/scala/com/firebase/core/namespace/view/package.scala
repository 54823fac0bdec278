/*
 * Gathers view-layer helpers. addRange merges a range into a sorted list of RenderRanges. The
 * ViewKey hierarchy keys a ViewMap of View values by query shape, and a query set counts as
 * default when any member is default. Sizing a ViewMap through CanSize reports zero for every map.
 */
package com.firebase.core.namespace

import com.firebase.util.collections.RenderRange
import com.firebase.util.data.Query
import com.firebase.util.memory.CanSize

import scala.collection.immutable

package object view {

  implicit class RenderRangeList[A](val list: immutable.List[RenderRange[A]]) {
    def addRange(range: RenderRange[A]): immutable.List[RenderRange[A]] = {
      if (list.isEmpty) {
        List(range)
      } else if (range.overlaps(list.head)) {
        // Combining with the head and re-adding the result to the tail lets the widened range
        // absorb any later overlapping entries, so the list stays disjoint.
        list.tail.addRange(range.combined(list.head))
      } else if (range < list.head) {
        range :: list
      } else {
        list.head :: list.tail.addRange(range)
      }
    }
  }

  sealed trait ViewKey

  sealed trait UnTaggedView extends ViewKey
  case object DefaultQuery extends UnTaggedView
  case class SingleQuery(query: Query[_]) extends ViewKey
  case class CompoundQuery(querySet: Set[Query[_]]) extends UnTaggedView
  type ViewMap = immutable.Map[ViewKey, View]

  // The queries one untagged listen asks for; a set holding the default query means the whole data.
  type QuerySet = Set[Query[_]]

  implicit class QuerySetExtensions(val querySet: Set[Query[_]]) extends AnyVal {
    def isDefault: Boolean = querySet.exists(_.isDefault)
  }

  implicit object CanSizeViewMap extends CanSize[ViewMap] {
    override def sizeOf[B <: ViewMap](obj: B): Long = 0
  }
}
