/*
 * Put-style renderable; hash, isEmpty and byteCount come from its supertypes or implementers.
 */
package com.firebase.util.data

trait PutRenderable extends InitialRenderable
