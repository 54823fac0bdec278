/*
 * Implements the rules-language string member toLowerCase(). validate rejects any argument list
 * that is not empty at check time and declares a String result. evaluate relies on that earlier
 * check and returns the receiver lowercased.
 */
package com.firebase.core.namespace.rules.ast.members.string

import com.firebase.core.namespace.rules.ast.Helpers.validationError
import com.firebase.core.namespace.rules.ast.members.Function
import com.firebase.core.namespace.rules.ast.{FunctionCall, Node}
import com.firebase.core.namespace.rules.util.{ExpressionContext, ReturnTypes, ValidationContext}

object ToLowerCase extends Function[String] {
  override def validate(functionCallNode: FunctionCall, context: ValidationContext, argumentNodes: List[Node]): ReturnTypes = {
    if (argumentNodes.length != 0)
      throw validationError(functionCallNode, "toLowerCase() expects no arguments.")

    ReturnTypes(classOf[String])
  }

  override def evaluate(context: ExpressionContext, string: String, node: Node, argumentNodes: List[Node]): String = {
    assert(argumentNodes.length == 0, "toLowerCase() called with arguments?  This should have been caught in validate().")

    // Java's no-argument toLowerCase uses the JVM default locale, so results can differ between
    // locales.
    string.toLowerCase
  }
}
