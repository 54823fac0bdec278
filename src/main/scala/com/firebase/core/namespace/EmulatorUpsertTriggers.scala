/*
 * Message carrying one TriggerDefinition, typed as both superuser and admin, named
 * "upsert_function_triggers".
 */
package com.firebase.core.namespace

import com.firebase.util.triggers.TriggerDefinition

case class EmulatorUpsertTriggers(functionTriggers:TriggerDefinition) extends SuperUserMessage with AdminMessage {
  override val name: String = "upsert_function_triggers"
}
