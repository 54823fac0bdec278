/*
 * Listen spec that carries only a view spec and nothing else.
 */
package com.firebase.core.namespace

import com.firebase.core.namespace.view.ViewSpec

case class UnTaggedListen(viewSpec: ViewSpec) extends ListenSpec
