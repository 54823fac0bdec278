/*
 * Declares a super-user message named set_caches_enabled carrying one Boolean flag, equal when
 * flags match.
 */
package com.firebase.core.namespace

case class SetCachesEnabled(enabled: Boolean) extends SuperUserMessage {
  override val name = "set_caches_enabled"
}
