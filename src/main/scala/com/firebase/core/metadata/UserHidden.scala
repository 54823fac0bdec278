/*
 * Singleton namespace state whose name, and so its statsName and toString, is "hidden_by_user".
 */
package com.firebase.core.metadata

case object UserHidden extends NamespaceState {
  override val name = "hidden_by_user"
}
