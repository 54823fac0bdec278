/*
 * Holds a shared, empty merge renderable built from an empty child list.
 */
package com.firebase.util.data

object InitialDataUpdate {
  val emptyRange = RenderableSnapshot.forMerge(Nil)
}
