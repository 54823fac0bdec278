package com.firebase.util.data

import com.firebase.util.collections.RenderRange
import com.firebase.util.collections.path.Priority
import scala.concurrent.duration.FiniteDuration

/**
 * Represents a `between` query over the data domain (see: .startAt/.endAt
 * client API).
 * @param index the index domain we're operating in
 * @param startBound the leftmost
 * @param endBound the rightmost
 * @param limit the maximum number of children in the view, if any
 * @param viewFrom the side of the view to construct the window from
 * @param timeout an optional timeout for the query
 * @tparam IndexDomain the type for the index domain
 */
case class Query[IndexDomain](index: IndexDefinition[IndexDomain],
                              startBound: QueryBound[IndexDomain],
                              endBound: QueryBound[IndexDomain],
                              limit: Option[Int]=None,
                              viewFrom: Option[String]=None,
                              timeout: Option[FiniteDuration]=None) {

  // This also runs through copy, so updateLimit(0) or a negative limit throws AssertionError.
  if (limit.isDefined) assert(limit.get > 0, "query limit must be > 0 if defined, found: " + limit.get)

  def updateLimit(newLimit: Int) = copy(limit = Some(newLimit))

  def renderStartValue: (Option[DataSnapshotNode], Option[String]) = index.renderStartPost(startBound.indexValue)

  def renderEndValue: (Option[DataSnapshotNode], Option[String]) = index.renderEndPost(endBound.indexValue)

  def isDefault: Boolean = isDefaultStart && isDefaultEnd && limit.isEmpty

  /**
   * Probably not a great name for this. Basically, queries are implicitly
   * ranges (even the default query, which is the complete range), so we
   * need a way to distinguish between a query that *only* specifies a limit
   * and other queries that happen to specify a limit but do so in conjunction
   * with other parameters.
   */
  def isSimpleLimit: Boolean = isDefaultStart && isDefaultEnd && limit.isDefined && !(viewFrom contains Query.LEFT)

  /**
   * @return true if this queries over a range (as opposed to a
   *         unidirectional query over (-/+)INF or a complete view)
   */
  def isRange: Boolean = !isDefaultStart || !isDefaultEnd

  /**
   * Equality queries in the API look like: .equalTo(5) (as opposed to
   * .startAt(5).endAt(5)), however they are represented internally as
   * [5,5]. Since data domains can be aribitrarily complex, sometimes it's
   * nice to have a simple indicator for equality (namely, serialization):
   * @return true if this is an equality query
   */
  def isEquality: Boolean = {
    // Both bounds rendering to (None, None) does not count as equality.
    startBound.isInclusive && endBound.isInclusive &&
      renderStartValue == renderEndValue && renderEndValue != (None, None)
  }

  private def isDefaultStart: Boolean = startBound.isInclusive && startBound.indexValue == index.minValue

  private def isDefaultEnd: Boolean = endBound.isInclusive && endBound.indexValue == index.maxValue

  /**
   * If no "view from" is specified, start from the right-most child,
   * unless this query defines a start-value, in which case the start
   * is based there (on the left)
   */
  def startRight: Boolean = viewFrom match {
    // Any side string other than RIGHT makes the query start from the left.
    case Some(side) => side == Query.RIGHT
    // A query without viewFrom that has a start value above the index minimum starts on the left.
    case None       => startBound.indexValue == index.minValue
  }

  /**
   * Render a named leaf-snapshot for a query bound
   * @param bound the bound to convert
   * @return a named leaf snapshot compatible with this query
   */
  private def boundToNamedSnapshot(bound: QueryBound[IndexDomain]): NamedSnapshot =
    index.domainToNamedSnapshot(bound.indexValue)

  /**
   * Returns (left-bound, right-bound) as (start-bound, end-bound)
   * in the query's direction.
   */
  def directionalStartBound = if (startRight) endBound else startBound
  def directionalEndBound   = if (startRight) startBound else endBound

  /** @return the directional start point represented as a NamedSnapshot */
  def directionalStartPost: NamedSnapshot = boundToNamedSnapshot(directionalStartBound)

  /** @return the directional end point represented as a NamedSnapshot */
  def directionalEndPost: NamedSnapshot = boundToNamedSnapshot(directionalEndBound)

  /**
   * @return a function that iterates from start to end, using
   *         the direction specified by the query to determine
   *         iteration order
   */
  def directionalIteratorFn(): (NamedSnapshot, SnapshotChildren, Boolean) => Iterator[NamedSnapshot] =
    if (startRight)  rightIterator
    else             leftIterator

  /** @return an iterator from the directional start-bound to directional end bound */
  def directionalIterator(children: SnapshotChildren) = directionalIteratorFn()(
    directionalStartPost,
    children,
    directionalStartBound.isInclusive
  )

  /**
   * Provide a left-to-right iterator of the children, respecting boundedness.
   * @param leftPost the left boundary
   * @param children the children
   * @param isInclusive if false, the iterator will not include any values that == leftPost
   * @return a left-to-right iterator of the children, which is constrained by [leftPost, +INF]
   */
  private def leftIterator(leftPost: NamedSnapshot, children: SnapshotChildren, isInclusive: Boolean): Iterator[NamedSnapshot] = {
    // If the first child already lies inside the left bound, plain iteration is used. Otherwise
    // iteration seeks to leftPost. In exclusive mode a child equal to leftPost also takes the seek
    // path.
    val isWithinLeftPost = if (isInclusive) index.lteq(leftPost, children.firstChild(index))
    else index.lt(leftPost, children.firstChild(index))

    if (isWithinLeftPost) children.iterator(index)
    else                  children.iteratorFrom(leftPost, index)
  }

  /**
   * Provide a right-to-left iterator of the children, respecting boundedness.
   * @param rightPost the right boundary
   * @param children the children
   * @param isInclusive if false, the iterator will not include any values that == rightPost
   * @return a right-to-left iterator of the children, which is constrained by [-INF, rightPost]
   */
  private def rightIterator(rightPost: NamedSnapshot, children: SnapshotChildren, isInclusive: Boolean) = {
    // Mirror of leftIterator: uses the last child and reverse iteration.
    val isWithinRightPost = if (isInclusive) index.gteq(rightPost, children.lastChild(index))
    else index.gt(rightPost, children.lastChild(index))

    if (isWithinRightPost) children.reverseIterator(index)
    else                   children.reverseIteratorFrom(rightPost, index)
  }

  /** Iterator helpers used to apply a limit to a range of children */
  class CountingIterator[T](iter: Iterator[T]) {
    /** Takes at most n elements, stopping at the first one that fails p */
    def takeNWhile(n: Int, p: T => Boolean): Iterator[T] = new Iterator[T] {
      private var taken       = 0
      private var hd: T       = _
      private var hdDefined: Boolean = false
      private var tail        = iter

      // hasNext caches the head in hd, so a caller can test isEmpty and then still read that
      // element through next or last.
      def hasNext: Boolean =
        if (taken < n) {
          if (!hdDefined) {
            if (!tail.hasNext) {
              return false
            }

            hd = tail.next()
            // The first element that fails p is consumed and dropped, and the source is swapped
            // for an empty iterator so later calls stay false.
            if (p(hd)) hdDefined = true
            else       tail = Iterator.empty
          }

          if (!hdDefined) return false

          true
        } else false

      def next =
        if (hasNext) {
          hdDefined = false
          // Clearing the flag makes the next hasNext pull a fresh element; the count only grows
          // here, so at most n elements are ever returned.
          taken    += 1
          hd
        }
        else Iterator.empty.next()
    }

    /**
     * Drains the iterator. reduceLeft throws on an empty one, so callers check isEmpty first.
     */
    def last: T = iter.reduceLeft((_, elem) => elem)
  }

  /**
   * Gives any Iterator in this class takeNWhile and last.
   */
  implicit def iteratorToCountingIterator[T](iter: Iterator[T]) = new CountingIterator[T](iter)

  /**
   * Computes the range of the children that is constrained by the
   * query bounds and limit.
   *
   * @param leftBound starting bound for the range
   * @param rightBound ending bound for the range
   * @param children the children to apply the query to
   * @return a RenderRange which has been constrained by the query parameters
   */
  private def limitViewRange(leftBound: QueryBound[IndexDomain],
                             rightBound: QueryBound[IndexDomain],
                             children: SnapshotChildren): RenderRange[NamedSnapshot] = {

    val (leftPost, rightPost) = (boundToNamedSnapshot(leftBound), boundToNamedSnapshot(rightBound))

    limit match {
      case None => new RenderRange[NamedSnapshot](leftPost, rightPost, index)

      // The limit cannot drop anything here, so the range is just the query bounds.
      case Some(n) if n >= children.size => new RenderRange[NamedSnapshot](leftPost, rightPost, index)

      /**
       * Here, we want to shrink from the startPost side
       */
      case Some(n) if startRight =>
        val rightIter = rightIterator(rightPost, children, rightBound.isInclusive)
        val startPost =
          // With nothing at or left of rightPost, the range collapses onto rightPost.
          if (rightIter.isEmpty) rightPost
          else {
            // Priority children are skipped so they never count toward the limit.
            val filtered = rightIter.filterNot(_.name == Priority)
              .takeNWhile(n, (x: NamedSnapshot) => index.gteq(x, leftPost))

            if (filtered.isEmpty) rightPost
            else                  filtered.last
          }

        // Example: children at 1..5, limit 2, rightPost at the maximum. The iterator yields 5 and
        // then 4, so the range is [4, max].
        new RenderRange[NamedSnapshot](startPost, rightPost, index)

      /**
       * Shrink from the endPost side
       */
      case Some(n) =>
        val leftIter = leftIterator(leftPost, children, leftBound.isInclusive).filterNot(_.name == Priority)
        val endPost =
          if (leftIter.isEmpty) leftPost
          else {
            // Example: children a..e, limit 2. The iterator yields a and then b, so the range ends
            // at b.
            val filtered = leftIter.takeNWhile(n, (x: NamedSnapshot) => index.lteq(x, rightPost))
            if (filtered.isEmpty) leftPost
            else                  filtered.last
          }

        new RenderRange[NamedSnapshot](leftPost, endPost, index)
    }
  }

  /** @return the query start point represented as a NamedSnapshot */
  def startPost: NamedSnapshot = boundToNamedSnapshot(startBound)

  /** @return the query end point represented as a NamedSnapshot */
  def endPost: NamedSnapshot = boundToNamedSnapshot(endBound)

  /**
   * Applies the query's bounds and limit to the children.
   *
   * @param children the children to extract from
   * @return the constrained view as a RenderRange
   */
  def extractRange(children: SnapshotChildren): RenderRange[NamedSnapshot] =
    // FIXME: timeout semantics
    limitViewRange(
      startBound,
      endBound,
      children
    )

  /**
   * @return a debug string for this query, which can be used to inspect the params
   */
  override def toString(): String =
    if (isDefault) "default"
    else {
      // Declared as Map[String, Any] so index, bound maps and the Int limit can share one map.
      var result: Map[String, Any] = Map.empty
      /**
       * Note: Adding values of different types to a pre-existing map, so need
       * to upcast to Map[String, Any] here
       */
      result += ("i" -> index)

      val (startKey, endKey) = (
        if (startBound.isInclusive) ">=" else ">",
        if (endBound.isInclusive)   "<=" else "<"
      )

      result += ("start" -> Map(startKey -> startBound.indexValue))
      result += ("end"   -> Map(endKey   -> endBound.indexValue))

      limit.foreach(limit => {
        result += ("l" -> limit)
        // Records the effective direction, including the one derived from startRight when viewFrom
        // is None. Only shown when a limit is set.
        result += ("vf" -> (if (startRight) "r" else "l"))
      })

      result.toString()
    }
}

object Query {
  type Order = String
  val LEFT: Order  = "l"
  val RIGHT: Order = "r"

  /**
   * Full inclusive range over PriorityIndex, so isDefault is true and toString prints "default".
   */
  val DEFAULT = apply(PriorityIndex)

  def apply[T](index: IndexDefinition[T]) =
    new Query[T](index, new QueryBound[T](index.minValue, true), new QueryBound[T](index.maxValue, true))
}
