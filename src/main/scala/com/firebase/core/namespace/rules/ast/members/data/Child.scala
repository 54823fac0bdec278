/*
 * Implements the data member child(path), which takes one string argument and returns the Data at
 * that path below the receiver. Validation checks arity and string type ahead of time. Evaluation
 * checks the type again, because the argument is any expression and may not be a string at
 * runtime.
 */
package com.firebase.core.namespace.rules.ast.members.data

import com.firebase.core.namespace.rules.ast.Helpers.{ evaluationError, validationError }
import com.firebase.core.namespace.rules.ast.members.Function
import com.firebase.core.namespace.rules.ast.{ FunctionCall, Node }
import com.firebase.core.namespace.rules.data.Data
import com.firebase.core.namespace.rules.util.ReturnTypes._
import com.firebase.core.namespace.rules.util.{ ExpressionContext, ReturnTypes, ValidationContext }

object Child extends Function[Data] {
  override def validate(functionCallNode: FunctionCall, context: ValidationContext, argumentNodes: List[Node]): ReturnTypes = {
    if (argumentNodes.length != 1) throw validationError(functionCallNode, "child() expects 1 argument.")
    val argTypes = argumentNodes(0).validate(context.validateStringLiteralAsPath(true))
    // contains means a string is only one possible type, so an argument that might be a string
    // passes here and is checked again in evaluate.
    if (!argTypes.contains(classOf[String])) throw validationError(argumentNodes(0), "child() expects a string argument.")
    ReturnTypes(classOf[Data])
  }

  override def evaluate(context: ExpressionContext, data: Data, node: Node, argumentNodes: List[Node]): Any = {
    assert(argumentNodes.length == 1,
      "child() should receive 1 argument.  We should have caught any failures in validate().")

    val childPath = argumentNodes(0).evaluate(context)
    if (!childPath.isInstanceOf[String])
      throw evaluationError(argumentNodes(0), "child() expects a string argument.")

    data.child(childPath.asInstanceOf[String])
  }
}
