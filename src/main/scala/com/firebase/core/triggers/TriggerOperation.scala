/*
 * A sealed family of named trigger operations; invoking functions carries its payloads.
 */
package com.firebase.core.triggers

import com.firebase.util.triggers.FunctionPayload

sealed trait TriggerOperation { def name: String }

case class InvokeFunctions(payloads: List[FunctionPayload]) extends TriggerOperation {
  override val name: String = "invoke_functions"
}
