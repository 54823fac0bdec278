/*
 * Pairs a vnode hash with an overrides hash; toString prints both, labelled.
 */
package com.firebase.core.namespace.cluster

case class VNodeAndOverrideHash(vnodeHash: String, overridesHash: String) {
  override def toString(): String = s"(vnodeHash: $vnodeHash, overridesHash: $overridesHash)"
}
