package com.firebase.util.data

/**
 * An update that contains no hash, all children and some hashed children
 */
case class RenderConstraintPutRenderable(childList: List[NamedSnapshot]) extends PutRenderable with RenderConstraintRenderable
