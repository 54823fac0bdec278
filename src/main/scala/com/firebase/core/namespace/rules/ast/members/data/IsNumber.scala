/*
 * Implements isNumber(), a call that takes no arguments. During validation it is typed as Boolean,
 * and at evaluation it reports whether the location's value is a number. evaluate relies on
 * validate having already rejected any arguments.
 */
package com.firebase.core.namespace.rules.ast.members.data

import com.firebase.core.namespace.rules.ast.{Node, FunctionCall}
import com.firebase.core.namespace.rules.ast.Helpers.validationError
import com.firebase.core.namespace.rules.ast.members.Function
import com.firebase.core.namespace.rules.data.Data
import com.firebase.core.namespace.rules.util.{ExpressionContext, ValidationContext, ReturnTypes}

//isNumber() - returns true if this data location contains a number, false otherwise.
object IsNumber extends Function[Data] {
  override def validate(functionCallNode: FunctionCall, context: ValidationContext, argumentNodes: List[Node])
  : ReturnTypes = {
    if (argumentNodes.length != 0) {
      throw validationError(functionCallNode, "isNumber() expects no arguments.")
    }
    ReturnTypes(classOf[Boolean])
  }

  override def evaluate(context: ExpressionContext, data: Data, node: Node, argumentNodes: List[Node]) = {
    assert(argumentNodes.length == 0,
        "isNumber() called with arguments?  This should have been caught in validate()."
    )
    // Only a Double matches, so a value held as a Long or another numeric box yields false, as
    // does null.
    data.value.isInstanceOf[Double]
  }
}
