/*
 * Singleton namespace state named "disabled" that keeps the default statsName, toString and
 * billing.
 */
package com.firebase.core.metadata


case object Disabled extends NamespaceState {
  override val name = "disabled"
}
