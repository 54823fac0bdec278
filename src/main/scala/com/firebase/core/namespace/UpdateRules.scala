/*
 * Builds "rules_upload" messages that are both superuser and admin, returning an InvalidParameters
 * error for oversized rules text.
 */
package com.firebase.core.namespace

import com.firebase.util.result.{Error, Result, Value}

object UpdateRules {
  private val maxRuleSize = 10 * 1024 * 1024 // 10 MiB

  def create(rules: String, dryRun: Boolean = false): Result[InvalidParameters, UpdateRules] =
    // The limit is exclusive and measured in UTF-16 chars, not bytes, so text of exactly 10485760
    // characters is rejected.
    if (rules.length < maxRuleSize) Value(new UpdateRules(rules, dryRun))
    else Error(InvalidParameters(s"Rules larger than limit of $maxRuleSize"))
}

case class UpdateRules private(rules: String, dryRun: Boolean) extends SuperUserMessage with AdminMessage {
  override val name = "rules_upload"
}
