/*
 * Represents a write's outcome as either allowed, or denied with the rule engine exceptions
 * collected.
 */
package com.firebase.core.namespace.rules.util

sealed abstract class WriteResult(val isSuccess: Boolean)

/**
 * A denial counts as a failure even when its error list is empty.
 */
case class WriteDenied(executionErrors : List[RulesEngineException]) extends WriteResult(isSuccess = false)

case object WriteAllowed extends WriteResult(isSuccess = true)
