/*
 * Admin message named "set_ruleset_labels" carrying a ByLabel map of RulesetId values.
 */
package com.firebase.core.namespace

import com.firebase.core.metadata.{ByLabel, RulesetId}

case class SetRulesetLabels(labels: ByLabel[RulesetId]) extends AdminMessage { override val name = "set_ruleset_labels" }
