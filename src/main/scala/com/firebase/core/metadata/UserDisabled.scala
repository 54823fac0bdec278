package com.firebase.core.metadata

/**
 * A state representing a namespace which has been disabled by a user.
 */
case object UserDisabled extends NamespaceState {
  val name = "disabled_by_user"

  // Users who disable their namespaces should
  // not be billed.
  override val isBillable = false
}
