package com.firebase.core.metadata

/**
 * A state for representing an account which has returned to a usage level under that allowed by
 * a "Free" plan.
 */
case object Downgraded extends NamespaceState {
  /**
   * Keeps the default isBillable; only UserDisabled overrides it.
   */
  val name = "downgraded"
}
