package com.firebase.core.namespace.rules.util

import com.firebase.core.namespace.rules.ast.Node
import com.firebase.core.namespace.rules.ast.Helpers.validationError
import com.firebase.core.namespace.rules.INVALID_TOKEN_ERROR
import com.firebase.util.collections.path.Path
import com.firebase.util.logging.Logging
import com.firebase.util.misc.FeatureFlags

/**
  * Keeps track of information for any particular rule validation tree traversal.
  */
case class ValidationContext private(strict: Boolean, isRead: Boolean, shouldValidateStringLiteralAsPath: Boolean, variables: List[java.lang.String]) extends Logging {
  /**
    * @return a new context which says we're currently in a read block.
    */
  def makeRead(): ValidationContext = {
    // Read blocks never nest; calling this inside one fails the assertion.
    assert(!isRead)
    this.copy(isRead = true)
  }

  /**
    * Sets whether or not we should validate string literals as paths.
    */
  def validateStringLiteralAsPath(validate: Boolean) = {
    this.copy(shouldValidateStringLiteralAsPath = validate)
  }

  /**
    * @return a new context which has the supplied variable name as an in-scope variable.
    */
  def addVariable(name: java.lang.String) = {
    // Prepends, so the newest name comes first; duplicates are kept.
    this.copy(variables = name :: variables)
  }

  /**
    * If we are supposed validate paths, validate the supplied path string; an invalid one throws an error
    * in strict mode when the feature flag is on, otherwise it is logged.
    */
  def maybeValidateStringLiteralAsPath(node: Node, pathStr: java.lang.String) {
    if (shouldValidateStringLiteralAsPath && Path(pathStr).isError) {
      val e = validationError(node, INVALID_TOKEN_ERROR)
      // Only strict mode with the flag on rejects; otherwise the path is just logged and
      // validation goes on.
      if (strict && FeatureFlags.RulesValidateChildPaths.value) {
        throw e
      }
      error("invalid path (" + pathStr + ") found while validating ruleset (thread: " + Thread.currentThread().getName + ")", e)
    }
  }
}

object ValidationContext {
  /**
   * Traversals start outside a read block, with path checks off and no variables in scope.
   */
  def create(strict: Boolean) = ValidationContext(strict, isRead = false, shouldValidateStringLiteralAsPath = false, Nil)
}
