package com.firebase.core.metadata

/**
 * A temporary namespace state. The original state is the state the namespace
 * was in before entering this one.
 */
case class TransientPaused(id: String, originalState: NamespaceState) extends NamespaceState {
  val name = "transient_paused(" + id + "," + originalState + ")"
  /**
   * This is fixed, unlike name, so every paused namespace reports under one stats key.
   */
  override val statsName = "transient_paused"
}
