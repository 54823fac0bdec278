/*
 * Implements getPriority(), which takes no arguments and returns the receiver's priority as
 * stored.
 */
package com.firebase.core.namespace.rules.ast.members.data

import com.firebase.core.namespace.rules.ast.Helpers.validationError
import com.firebase.core.namespace.rules.ast.members.Function
import com.firebase.core.namespace.rules.ast.{ FunctionCall, Node }
import com.firebase.core.namespace.rules.data.Data
import com.firebase.core.namespace.rules.util.{ ExpressionContext, ReturnTypes, ValidationContext }

object GetPriority extends Function[Data] {
  override def validate(functionCallNode: FunctionCall, context: ValidationContext, argumentNodes: List[Node]): ReturnTypes = {
    if (argumentNodes.length != 0) throw validationError(functionCallNode, "getPriority() expects no arguments.")
    // The priority may be a String, a Double or null, so expressions that use it are validated
    // against all three.
    ReturnTypes(classOf[String], classOf[Double], null)
  }

  override def evaluate(context: ExpressionContext, data: Data, node: Node, argumentNodes: List[Node]): Any = {
    assert(argumentNodes.length == 0,
      "getPriority() called with arguments?  This should have been caught in validate().")

    // Returned without conversion; the result type is Any because the three possible kinds share
    // no narrower type.
    data.priority()
  }
}
