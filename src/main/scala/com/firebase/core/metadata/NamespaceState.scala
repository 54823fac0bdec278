package com.firebase.core.metadata

/**
 * Interface for internal namespace state
 */
trait NamespaceState {
  val name: String

  /**
   * Defaults to name; a state may override this to report a different stats label.
   */
  def statsName(): String = name

  /**
   * Whether a namespace in this state is billed; only states a user chose to stop override it.
   */
  def isBillable: Boolean = true

  override def toString: String = name
}
