/*
 * A listen with an integer tag and a single view spec.
 */
package com.firebase.core.namespace

import com.firebase.core.namespace.view.SingleViewSpec

case class TaggedListen(tag: Int, viewSpec: SingleViewSpec) extends ListenSpec
