/*
 * Hash range lying between two adjacent posts, bounded by a post on each side.
 */
package com.firebase.util.data

import com.firebase.util.collections.path.Path

case class SomeHashRange(fromAfter: Path, until: Path) extends HashRange {
  override def leftPost: Some[Path] = Some(fromAfter)

  override def rightPost: Some[Path] = Some(until)
}
