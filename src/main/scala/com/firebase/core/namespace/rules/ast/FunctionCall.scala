/*
 * Handles function calls in rules expressions. Validation looks for a Function among the target's
 * possible types and hands the argument checks to it. Evaluation needs the target's value to be a
 * BoundFunction and passes the argument nodes to it unevaluated.
 */
package com.firebase.core.namespace.rules.ast

import collection.immutable.List
import com.firebase.core.namespace.rules.util._
import com.firebase.core.namespace.rules.ast.members.{BoundFunction, Function}

case class FunctionCall(target: Node, arguments: List[Node], span: Span) extends Node {
  def innerEvaluate(context: ExpressionContext): Any = {
    val targetVal = target.evaluate(context)
    if (targetVal.isInstanceOf[BoundFunction[_]]) {
      val function: BoundFunction[_] = targetVal.asInstanceOf[BoundFunction[_]]
      // Arguments go over as nodes, so the bound function decides whether and when each one is
      // evaluated.
      function.evaluate(context, arguments)
    }
    else {
      throw Helpers.evaluationError(target, "Type error: Function call on target that is not a function.")
    }
  }

  def validate(context: ValidationContext): ReturnTypes = {
    val targetTypes = target.validate(context);
    // The first Function among the target's types is used, and any other types are ignored.
    val function = targetTypes.find(t => t.isInstanceOf[Function[_]]).getOrElse(
      throw Helpers.validationError(this, "Type error: Function call on target that is not a function.")).asInstanceOf[Function[_]]
    return function.validate(this, context, arguments)
  }
}
