package com.firebase.util.data

import com.firebase.util.collections.path.Path
import com.firebase.util.result.{Error, Value, Result}

/**
 * Represents a particular range of data at a given location.
 */
trait CompoundHash {
  /**
   * @return The hashes of the ranges.  There is always one more hash than there are posts
   */
  def hashes: List[String]

  def posts: List[Path]

  def hashesWithRanges: List[(String, HashRange)]

}

object CompoundHash {
  /**
   * Paths compare segment by segment using the child-name ordering.
   */
  val keyRangeOrdering: Ordering[Iterable[String]] =
    Ordering.Iterable(SnapshotChildren.nameOrdering on ((str: String) => fromStr(str)))

  /**
   * Requires n posts with n+1 hashes, so 2 posts need 3 hashes. Posts must already be sorted,
   * otherwise this returns Error.
   */
  def apply(posts: List[Path], hashes: List[String]): Result[String, CompoundHash] = {
    if (posts.size != hashes.size - 1) {
      Error("There must be n+1 hashes for n posts in a CompoundHash")
    } else {
      // Equal neighbouring posts also pass, since sorting leaves them unchanged.
      if (posts.sorted(keyRangeOrdering) == posts) {
        Value(CompoundHashImpl(hashes, posts))
      } else {
        Error("CompoundHash posts must be ordered")
      }
    }
  }

  /**
   * Posts a and b give Start(a), Some(a,b) and End(b), always one more range than posts. No posts
   * give one EntireHashRange.
   */
  private def postToRanges(posts: List[Path]): List[HashRange] = {
    posts match {
      case Nil => List(EntireHashRange)
      case _ => {
        val inbetween = (posts zip posts.tail).map {
          case (start, end) => SomeHashRange(start, end)
        }
        StartHashRange(posts.head) :: inbetween ++ List(EndHashRange(posts.last))
      }
    }
  }

  case class CompoundHashImpl(hashes: List[String], posts: List[Path]) extends CompoundHash {
    /**
     * Group the hashes along with the key-ranges that they correspond to
     * @return A list of pairs, with the first element being the hash string and the second being the range of keys it represents
     *         This will always return n+1 results where n is the number of keys passed in
     */
    def hashesWithRanges: List[(String, HashRange)] = {
      // Counts line up only when built through apply. Otherwise zip silently drops the unmatched
      // hashes or ranges.
      hashes.zip(postToRanges(posts))
    }
  }
}
