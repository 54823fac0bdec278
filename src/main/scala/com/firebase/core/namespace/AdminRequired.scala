/*
 * Mixin that makes admin messages report requiresSecret as false, plus three super-user messages
 * for function triggers: one carries a full set of trigger definitions, one a single definition,
 * and one a set of eventflow changes.
 */
package com.firebase.core.namespace

import com.firebase.util.triggers.TriggerDefinition
import com.google.firebase.eventflow.v1beta1.Change

trait AdminRequired { this: AdminMessage =>
  override def requiresSecret = false
}

case class SetFunctionTriggers(functionTriggers: Set[TriggerDefinition]) extends SuperUserMessage with AdminRequired with AdminMessage {
  override val name = "set_function_triggers"
}

case class UpsertFunctionTriggers(functionTriggers: TriggerDefinition) extends SuperUserMessage with AdminRequired with AdminMessage {
  override val name = "upsert_function_triggers"
}

case class ChangeFunctionTriggers(changes: Set[Change]) extends SuperUserMessage with AdminRequired with AdminMessage {
  override val name = "change_function_triggers"
}
