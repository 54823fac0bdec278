package com.firebase.core.metadata

/**
 * A state for an account out of resources and not allowed to continue on a free plan.
 */
case object OverQuota extends NamespaceState {
  /**
   * Keeps the default isBillable, unlike UserDisabled.
   */
  val name = "overquota"
}
