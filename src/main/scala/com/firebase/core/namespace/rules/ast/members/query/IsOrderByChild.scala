package com.firebase.core.namespace.rules.ast.members.query

import com.firebase.core.namespace.rules.ast.{Node, FunctionCall}
import com.firebase.core.namespace.rules.ast.Helpers._
import com.firebase.core.namespace.rules.ast.members.ContextFunction
import com.firebase.core.namespace.rules.util.{ReturnTypes, ExpressionContext, ValidationContext}
import com.firebase.util.collections.path.Path
import com.firebase.util.data.PathedIndex

object IsOrderByChild extends ContextFunction {

  /**
   * A String among several possible types is accepted here, so evaluate checks the value again.
   */
  override def validate(functionCallNode: FunctionCall, context: ValidationContext, argumentNodes: List[Node]): ReturnTypes = {
    // Function call should always have 1 argument.
    if (argumentNodes.length != 1) throw validationError(functionCallNode, "isOrderByChild() expects 1 argument.")

    // Validate the argument, and make sure it is a string.
    val arg1Types = argumentNodes(0).validate(context)
    if (!arg1Types.contains(classOf[String])) throw validationError(argumentNodes(0), "isOrderByChild() expects a string argument.")

    // Return type is Boolean.
    ReturnTypes(classOf[Boolean])
  }

  override def evaluate(context: ExpressionContext, node: Node, argumentNodes: List[Node]): Any = {
    assert(argumentNodes.length == 1, "isOrderByChild() called with wrong number of arguments?  This should have been caught in validate().")
    val param = argumentNodes(0).evaluate(context) match {
      // Path parsing returns None for strings that are not valid paths. That case becomes an
      // evaluation error rather than a silent false.
      case s: String => Path(s).getOrElse(throw evaluationError(argumentNodes(0), "isOrderByChild() expects a string argument as a path."))
      case _ => throw evaluationError(argumentNodes(0), "isOrderByChild() expects a string argument")
    }

    // Check to see that path is not empty.
    if (param.isEmpty) throw evaluationError(argumentNodes(0), "isOrderByChild() path must contain at least one path segment.")

    // Check if the query is ordered by the child at this path.
    context.query.map(_.index).exists {
      // The whole child path must equal the argument. No query, or an index that is not a
      // PathedIndex, gives false.
      case PathedIndex(path) if path == param => true
      case _ => false
    }
  }
}
