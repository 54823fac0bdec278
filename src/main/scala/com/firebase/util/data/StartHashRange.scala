/*
 * Hash range with only a right post, until, and no left post.
 */
package com.firebase.util.data

import com.firebase.util.collections.path.Path

case class StartHashRange(until: Path) extends HashRange {
  override def leftPost = None
  override def rightPost = Some(until)
}
