/*
 * Parameterless singleton message named "unpause", a LeaseExemptedSuperUserMessage just as Pause
 * is.
 */
package com.firebase.core.namespace

object Unpause extends LeaseExemptedSuperUserMessage {
  override val name = "unpause"
}
