/*
 * Super-user message carrying a Plan to set, named set_plan.
 */
package com.firebase.core.namespace

import com.firebase.core.metadata.Plan

case class SetPlan(plan: Plan) extends SuperUserMessage {
  override val name = "set_plan"
}
