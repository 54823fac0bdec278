/*
 * Implements exists(), which takes no arguments and is true when the receiver Data holds a
 * non-null value.
 */
package com.firebase.core.namespace.rules.ast.members.data

import com.firebase.core.namespace.rules.ast.Helpers.validationError
import com.firebase.core.namespace.rules.ast.members.Function
import com.firebase.core.namespace.rules.ast.{ FunctionCall, Node }
import com.firebase.core.namespace.rules.data.Data
import com.firebase.core.namespace.rules.util.{ ExpressionContext, ReturnTypes, ValidationContext }

object Exists extends Function[Data] {
  override def validate(functionCallNode: FunctionCall, context: ValidationContext, argumentNodes: List[Node]): ReturnTypes = {
    if (argumentNodes.nonEmpty) throw validationError(functionCallNode, "exists() expects no arguments.")
    ReturnTypes(classOf[Boolean])
  }

  override def evaluate(context: ExpressionContext, data: Data, node: Node, argumentNodes: List[Node]): Boolean = {
    // evaluate assumes validate ran first; a failing assert means that order was skipped.
    assert(argumentNodes.isEmpty,
      "exists() called with arguments?  This should have been caught in validate().")

    // Only null counts as absent, so a stored false or 0 still yields true.
    data.value() != null
  }
}
