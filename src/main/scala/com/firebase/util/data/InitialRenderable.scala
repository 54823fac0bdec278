/*
 * A renderable snapshot that can also produce a hash string.
 */
package com.firebase.util.data

trait InitialRenderable extends RenderableSnapshot {
  def hash(): String
}
