/*
 * Hash range with only a left post, fromAfter, and no right post.
 */
package com.firebase.util.data

import com.firebase.util.collections.path.Path

case class EndHashRange(fromAfter: Path) extends HashRange {
  override def leftPost = Some(fromAfter)
  override def rightPost = None
}
