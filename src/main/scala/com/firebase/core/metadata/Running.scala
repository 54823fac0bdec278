/*
 * Singleton namespace state named "running", billable through the trait default.
 */
package com.firebase.core.metadata

case object Running extends NamespaceState {
  override val name = "running"
}
