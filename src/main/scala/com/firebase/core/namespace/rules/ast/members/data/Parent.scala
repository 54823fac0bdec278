/*
 * Implements parent(), a call that takes no arguments and moves from a data location to the one
 * above it. validate rejects arguments and types the result as Data rather than Boolean, so the
 * result is itself a location. evaluate relies on that check and reads the location's optional
 * parent.
 */
package com.firebase.core.namespace.rules.ast.members.data

import com.firebase.core.namespace.rules.ast.{Node, FunctionCall, Helpers}
import com.firebase.core.namespace.rules.ast.Helpers.validationError
import com.firebase.core.namespace.rules.ast.members.Function
import com.firebase.core.namespace.rules.data.Data
import com.firebase.core.namespace.rules.util.{ExpressionContext, ValidationContext, ReturnTypes}

object Parent extends Function[Data] {

  override def validate(functionCallNode: FunctionCall, context: ValidationContext, argumentNodes: List[Node])
  : ReturnTypes = {
    if (argumentNodes.length != 0) {
      throw validationError(functionCallNode, "parent() expects no arguments.")
    }
    ReturnTypes(classOf[Data])
  }

  override def evaluate(context: ExpressionContext, data: Data, node: Node, argumentNodes: List[Node]): Data = {
    assert(argumentNodes.length == 0,
      "parent() should receive 0 arguments.  We should have caught any failures in validate()."
    )
    // At the root there is no parent, so the call fails with an evaluation error reported at this
    // node instead of returning a value.
    data.parent.getOrElse(throw Helpers.evaluationError(node,
      "parent() called at root of namespace."
    ))
  }

}
