/*
 * Parameterless singleton message named "pause", a LeaseExemptedSuperUserMessage like Unpause.
 */
package com.firebase.core.namespace

object Pause extends LeaseExemptedSuperUserMessage {
  override val name = "pause"
}
