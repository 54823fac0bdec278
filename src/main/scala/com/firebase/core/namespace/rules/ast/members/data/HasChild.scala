/*
 * Implements hasChild(path), which is true when the Data at the given path below the receiver
 * holds a non-null value. It repeats Child's argument checks, one string argument at validation
 * and again at runtime. It then applies the same null test that Exists uses, but to the child.
 */
package com.firebase.core.namespace.rules.ast.members.data

import com.firebase.core.namespace.rules.ast.Helpers.{ evaluationError, validationError }
import com.firebase.core.namespace.rules.ast.members.Function
import com.firebase.core.namespace.rules.ast.{ FunctionCall, Node }
import com.firebase.core.namespace.rules.data.Data
import com.firebase.core.namespace.rules.util.ReturnTypes._
import com.firebase.core.namespace.rules.util.{ ExpressionContext, ReturnTypes, ValidationContext }

object HasChild extends Function[Data] {
  override def validate(functionCallNode: FunctionCall, context: ValidationContext, argumentNodes: List[Node]): ReturnTypes = {
    if (argumentNodes.length != 1) throw validationError(functionCallNode, "hasChild() expects 1 argument.")
    val argTypes = argumentNodes(0).validate(context.validateStringLiteralAsPath(true))
    if (!argTypes.contains(classOf[String])) throw validationError(argumentNodes(0), "hasChild() expects a string argument.")
    ReturnTypes(classOf[Boolean])
  }

  override def evaluate(context: ExpressionContext, data: Data, node: Node, argumentNodes: List[Node]): Boolean = {
    assert(argumentNodes.length == 1,
      "hasChild() should receive 1 argument.  We should have caught any failures in validate().")

    val childPath = argumentNodes(0).evaluate(context)
    // Validation accepts an argument that may be a string, so at runtime it can still be something
    // else, such as a number, and it fails here with an evaluation error.
    if (!childPath.isInstanceOf[String])
      throw evaluationError(argumentNodes(0), "hasChild() expects a string argument.")

    data.child(childPath.asInstanceOf[String]).value() != null
  }
}
