package com.firebase.core.persistence

import com.firebase.core.metadata.{ ByLabel, RulesetSource }
import com.firebase.util.time.UnixMilliseconds

/**
 * The message lowercases the namespace, but the ns field keeps the caller's original casing.
 */
case class NamespaceAlreadyExistsException(ns: String) extends Exception(s"tried to create namespace '${ns.toLowerCase}' but it already exists.")
case class SetRulesetLabelsResponse(version: UnixMilliseconds, rulesets: ByLabel[RulesetSource])
