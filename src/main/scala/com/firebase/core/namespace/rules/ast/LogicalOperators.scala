/*
 * Boolean &&, || and ! nodes for the rules expression tree: validate() checks that each operand
 * can only return a boolean and types the result as boolean, while innerEvaluate() computes the
 * value and relies on that earlier check. && and || evaluate the right operand only when the left
 * one does not already decide the result.
 */
package com.firebase.core.namespace.rules.ast

import com.firebase.core.namespace.rules.util._

case class And(left: Node, right: Node, span: Span) extends Node {

  override def innerEvaluate(context: ExpressionContext): Any = {
    val leftVal = left.evaluate(context)
    // A non-boolean here means validate() was skipped or missed a case, so the assert stops
    // evaluation.
    assert(leftVal.isInstanceOf[Boolean], "Encountered non-boolean operand to &&.  Should have been caught in validate().")

    // Short-circuit AND if leftVal is false.
    if (leftVal == false) false
    else {
      val rightVal = right.evaluate(context)
      assert(rightVal.isInstanceOf[Boolean], "Encountered non-boolean operand to &&.  Should have been caught in validate().")
      // Comparing with true turns the Any result into a Boolean without a cast. For example, true
      // && true gives true.
      rightVal == true
    }
  }

  override def validate(context: ValidationContext): ReturnTypes = {
    val leftTypes = left.validate(context)
    // Both operands are validated, even though evaluation may never reach the right one, so type
    // errors in it are still found.
    val rightTypes = right.validate(context)

    Helpers.validateTypeIs(this, leftTypes, classOf[Boolean], "Left operand of && must be boolean.")
    Helpers.validateTypeIs(this, rightTypes, classOf[Boolean], "Right operand of && must be boolean.")

    ReturnTypes(classOf[Boolean])
  }
}

case class Or(left: Node, right: Node, span: Span) extends Node {
  override def innerEvaluate(context: ExpressionContext): Any = {
    val leftVal = left.evaluate(context)
    assert(leftVal.isInstanceOf[Boolean], "Encountered non-boolean operand to ||.  Should have been caught in validate().")

    // Short-circuit OR if leftVal is true.
    if (leftVal == true) true
    else {
      val rightVal = right.evaluate(context)
      assert(rightVal.isInstanceOf[Boolean], "Encountered non-boolean operand to ||.  Should have been caught in validate().")
      rightVal == true
    }
  }

  override def validate(context: ValidationContext): ReturnTypes = {
    val leftTypes = left.validate(context)
    val rightTypes = right.validate(context)

    Helpers.validateTypeIs(this, leftTypes, classOf[Boolean], "Left operand of || must be boolean.")
    Helpers.validateTypeIs(this, rightTypes, classOf[Boolean], "Right operand of || must be boolean.")

    ReturnTypes(classOf[Boolean])
  }
}

case class Not(expr: Node, span: Span) extends Node {
  override def innerEvaluate(context: ExpressionContext): Any = {
    val value = expr.evaluate(context)
    assert(value.isInstanceOf[Boolean], "Encountered non-boolean operand to !.  Should have been caught in validate().")
    // The cast is needed because evaluate returns Any.
    !value.asInstanceOf[Boolean]
  }

  override def validate(context: ValidationContext): ReturnTypes = {
    val types = expr.validate(context)
    Helpers.validateTypeIs(this, types, classOf[Boolean], "! only operates on booleans.")

    ReturnTypes(classOf[Boolean])
  }
}
