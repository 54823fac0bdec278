/*
 * Implements isBoolean(), a call that takes no arguments. During validation it is typed as
 * Boolean, and at evaluation it reports whether the location's value is a Boolean. evaluate relies
 * on validate having already rejected any arguments.
 */
package com.firebase.core.namespace.rules.ast.members.data

import com.firebase.core.namespace.rules.ast.{Node, FunctionCall}
import com.firebase.core.namespace.rules.ast.Helpers.validationError
import com.firebase.core.namespace.rules.ast.members.Function
import com.firebase.core.namespace.rules.data.Data
import com.firebase.core.namespace.rules.util.{ExpressionContext, ValidationContext, ReturnTypes}

//isBoolean() - returns true if this data location contains a boolean, false otherwise.
object IsBoolean extends Function[Data] {
  override def validate(functionCallNode: FunctionCall, context: ValidationContext, argumentNodes: List[Node])
  : ReturnTypes = {
    if (argumentNodes.length != 0) {
      throw validationError(functionCallNode, "isBoolean() expects no arguments.")
    }
    ReturnTypes(classOf[Boolean])
  }

  override def evaluate(context: ExpressionContext, data: Data, node: Node, argumentNodes: List[Node]) = {
    assert(argumentNodes.length == 0,
        "isBoolean() called with arguments?  This should have been caught in validate()."
    )
    // A null value yields false, because isInstanceOf is false for null.
    data.value.isInstanceOf[Boolean]
  }
}
