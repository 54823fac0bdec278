/*
 * Admin message named "set_forge_enabled" carrying a single on/off flag.
 */
package com.firebase.core.namespace

case class SetForgeDataEnabled(enabled: Boolean) extends AdminMessage { override val name = "set_forge_enabled" }
