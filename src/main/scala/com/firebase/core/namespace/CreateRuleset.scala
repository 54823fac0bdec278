/*
 * Admin message named "create_ruleset" carrying raw rules text, with no size check.
 */
package com.firebase.core.namespace

case class CreateRuleset(rules: String) extends AdminMessage { override val name = "create_ruleset" }
