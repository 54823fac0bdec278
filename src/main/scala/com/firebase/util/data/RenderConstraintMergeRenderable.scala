package com.firebase.util.data

/**
 * A Renderable snapshot with no hash.  Includes the bare minimum information needed for the server
 * to calculate the hash:
 * The raw values of the children in view and the hashes for everything else
 */
case class RenderConstraintMergeRenderable(childList: List[NamedSnapshot]) extends InitialRenderable with MergeRenderable with RenderConstraintRenderable
