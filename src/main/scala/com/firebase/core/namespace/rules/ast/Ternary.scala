/*
 * Evaluates a conditional expression cond ? a : b by evaluating the condition and then only the
 * chosen branch. Validation requires the condition to be boolean and types the result as the union
 * of both branches' possible types.
 */
package com.firebase.core.namespace.rules.ast

import Helpers.validateTypeIs
import com.firebase.core.namespace.rules.util.{ExpressionContext, ReturnTypes, Span, ValidationContext}

case class Ternary(condition: Node, ifTrue: Node, ifFalse: Node, span: Span) extends Node {
  override def innerEvaluate(context: ExpressionContext) =
    condition.evaluate(context) match {
      case true => ifTrue.evaluate(context)
      case false => ifFalse.evaluate(context)
      // Any non-boolean condition is an internal error, because validate is expected to have
      // rejected it.
      case _ => throw new AssertionError("Type Error: condition of ? must be boolean. Should have been caught in validate")
    }

  override def validate(context: ValidationContext): ReturnTypes = {
    // Only the condition turns off string-literal-as-path; both branches keep the caller's
    // context.
    val conditionTypes = condition.validate(context.validateStringLiteralAsPath(false))
    val ifTrueTypes = ifTrue.validate(context)
    val ifFalseTypes = ifFalse.validate(context)

    validateTypeIs(this, conditionTypes, classOf[Boolean], "condition of ? must be boolean.")

    // The union goes through Sets, so a type returned by both branches appears once; e.g.
    // String|Double and String give String and Double.
    new ReturnTypes(ReturnTypes.ReturnTypes2Array(ifTrueTypes).toSet.union(ReturnTypes.ReturnTypes2Array(ifFalseTypes).toSet).toIndexedSeq)
  }
}
