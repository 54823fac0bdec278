package com.firebase.core.namespace.rules.ast

import com.firebase.core.namespace.rules.util.{ExpressionContext, ReturnTypes, Span, ValidationContext}
import com.firebase.core.namespace.rules.ast.Helpers._

/**
 * A add expression
 *
 * @param left Left hand side
 * @param right Right hand side
 * @param span The span
 */
case class Add(left: Node, right: Node, span: Span) extends Node {
  def innerEvaluate(context: ExpressionContext): Any = {
    // Both sides are evaluated, left first, before any type check, so an error from the right
    // operand is raised before a type error about the left.
    val (leftVal, rightVal) = (left.evaluate(context), right.evaluate(context))

    (leftVal, rightVal) match {
      case (lhs: java.lang.Double, rhs: java.lang.Double) =>
        java.lang.Double.valueOf(lhs.doubleValue + rhs.doubleValue)
      case (lhs: String, rhs: String) =>
        (lhs + rhs)
      // Mixing a string and a number concatenates, with the number formatted by doubleToString, so
      // "a" + 1 becomes "a" followed by that text.
      case (lhs: String, rhs: java.lang.Double) =>
        (lhs + doubleToString(rhs))
      case (lhs: java.lang.Double, rhs: String) =>
        (doubleToString(lhs) + rhs)
      // Any other pairing, including null or boolean operands, fails only at evaluation time.
      case _ =>
        throw evaluationError(this, "Type Error: + only operates on numbers and strings.")
    }
  }

  def validate(context: ValidationContext): ReturnTypes = {
    val (leftTypes, rightTypes) = (left.validate(context), right.validate(context))

    validateTypesIntersect(this, leftTypes, ReturnTypes(classOf[Double], classOf[String]),
      "Invalid + expression: left operand is not a number or string.")
    validateTypesIntersect(this, rightTypes, ReturnTypes(classOf[Double], classOf[String]),
        "Invalid + expression: right operand is not a number or string.")

    // The result is a string only when one side is known to be exactly a string
    val isString = (leftTypes.length == 1 && leftTypes(0) == classOf[String]) ||
      (rightTypes.length == 1 && rightTypes(0) == classOf[String])

    if (isString) {
      ReturnTypes(classOf[String])
    } else {
      // Either side may still turn out to be a string at run time, so both result types stay
      // possible.
      ReturnTypes(classOf[Double], classOf[String])
    }
  }
}

/**
 * An abstract base class containing functionality common to all binary operators that strictly operate on number.
 *
 * @param left Left hand side
 * @param right Right hand side
 * @param span The span
 */
abstract class ArithmeticBase(left: Node, right: Node, span: Span) extends Node {
  /**
   * Receives unboxed values; each subclass decides edge cases such as a zero divisor.
   */
  def operate(left: Double, right: Double): Double
  def operator: String

  def innerEvaluate(context: ExpressionContext): Any = {
    // Uses the same left-then-right evaluation order as Add.
    val (leftVal, rightVal) = (left.evaluate(context), right.evaluate(context))

    (leftVal, rightVal) match {
      case (lhs: java.lang.Double, rhs: java.lang.Double) =>
        java.lang.Double.valueOf(operate(lhs.doubleValue, rhs.doubleValue))
      case _ =>
        throw evaluationError(this, s"Type Error: $operator only operates on numbers.")
    }
  }

  def validate(context: ValidationContext): ReturnTypes = {
    val (leftTypes, rightTypes) = (left.validate(context), right.validate(context))
      
    validateTypesIntersect(this, leftTypes, ReturnTypes(classOf[Double]), 
        s"Invalid $operator expression: left operand is not a number.")
    validateTypesIntersect(this, rightTypes, ReturnTypes(classOf[Double]), 
        s"Invalid $operator expression: right operand is not a number.")

    // NaN from a zero divisor is still a Double, so the result type is fixed.
    ReturnTypes(classOf[Double])
  }
}

/**
 * A subtraction expression
 *
 * @param left Left hand side
 * @param right Right hand side
 * @param span The span
 */
case class Subtract(left: Node, right: Node, span: Span) extends ArithmeticBase(left, right, span) {
  def operate(left: Double, right: Double): Double = left - right
  def operator: String = "-"
}

/**
 * A multiplication expression
 *
 * @param left Left hand side
 * @param right Right hand side
 * @param span The span
 */
case class Multiply(left: Node, right: Node, span: Span) extends ArithmeticBase(left, right, span) {
  def operate(left: Double, right: Double): Double = left * right
  def operator: String = "*"
}

/**
 * A division expression
 *
 * @param left Left hand side
 * @param right Right hand side
 * @param span The span
 */
case class Divide(left: Node, right: Node, span: Span) extends ArithmeticBase(left, right, span) {
  /**
   * A zero divisor gives NaN rather than IEEE infinity, so 1 / 0 and -1 / 0 are both NaN; -0.0
   * also equals 0 here.
   */
  def operate(left: Double, right: Double): Double = if (right == 0) Double.NaN else left / right
  def operator: String = "/"
}

/**
 * A modulus expression
 *
 * @param left Left hand side
 * @param right Right hand side
 * @param span The span
 */
case class Modulus(left: Node, right: Node, span: Span) extends ArithmeticBase(left, right, span) {
  /**
   * A zero divisor gives NaN, the same as % on doubles already returns, so 5 % 0 is NaN.
   */
  def operate(left: Double, right: Double): Double = if (right == 0) Double.NaN else left % right
  def operator: String = "%"
}

/**
 * A unary subtraction expression
 *
 * @param operand The node we are calculating the unary minus for
 * @param span The span
 */
case class Negate(operand: Node, span: Span) extends Node {
  def innerEvaluate(context: ExpressionContext): Any = {
    // Only a boxed double matches; null or any other value is a type error.
    operand.evaluate(context) match {
      case op: java.lang.Double =>
        java.lang.Double.valueOf(-op.doubleValue)
      case _ =>
        throw evaluationError(this, "Type Error: - only operates on numbers.")
    }
  }

  def validate(context: ValidationContext): ReturnTypes = {
    val types = operand.validate(context)

    validateTypesIntersect(this, types, ReturnTypes(classOf[Double]),
        "- only operates on numbers.")

    ReturnTypes(classOf[Double])
  }
}
