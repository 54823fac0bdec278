/*
 * Put data paired with a compound hash; size and emptiness ignore the hash.
 */
package com.firebase.util.data

case class RangeRenderable(putRenderable: PutRenderable, compoundHash: CompoundHash) extends RenderableSnapshot {
  override def isEmpty: Boolean = putRenderable.isEmpty

  override def byteCount: Long = putRenderable.byteCount
}
