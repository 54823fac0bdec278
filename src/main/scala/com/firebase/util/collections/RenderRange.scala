/*
 * Closed interval under a supplied ordering, with tests for membership, overlap and strict
 * precedence, and a merge into the smallest range spanning both.
 */
package com.firebase.util.collections

case class RenderRange[A](start: A, end: A, ordering: Ordering[A]) {

  /**
   * True when elem lies past end, so this range sits wholly before it.
   */
  def <(elem: A) = ordering.gt(elem, end)
  def <(other: RenderRange[A]) = ordering.lt(end, other.start)

  def contains(elem: A): Boolean = {
    ordering.lteq(start, elem) && ordering.lteq(elem, end)
  }

  def overlaps(other: RenderRange[A]): Boolean = {
    this.contains(other.start) ||
      this.contains(other.end) ||
      other.contains(this.start) ||
      other.contains(this.end)
  }

  def combined(other: RenderRange[A]): RenderRange[A] = {
    new RenderRange(List(start, other.start).min(ordering), List(end, other.end).max(ordering), ordering)
  }
}
