/*
 * Implements the four ordering comparisons of the rules expression tree for numbers and strings. A
 * shared base evaluates both operands, then picks one of two compare overloads by their runtime
 * types. Mixed or other types raise an evaluation error. Validation checks each operand's possible
 * types and reports a Boolean result. Each case class supplies only its comparisons and the
 * operator text used in messages.
 */
package com.firebase.core.namespace.rules.ast

import com.firebase.core.namespace.rules.util.{ExpressionContext, ReturnTypes, Span, ValidationContext}

import Helpers._

abstract class RelationalBase(left: Node, right: Node, span: Span) extends Node {

  def compare(left: Double, right: Double): Boolean
  def compare(left: String, right: String): Boolean
  def operator: String

  override def innerEvaluate(context: ExpressionContext): Any = {
    // The left operand is evaluated before the right, and both are evaluated before any type
    // check.
    val leftVal = left.evaluate(context)
    val rightVal = right.evaluate(context)
    (leftVal, rightVal) match {
      case (l: Double, r: Double) => compare(l, r)
      // Strings compare lexicographically, so "10" < "9" is true even though 10.0 < 9.0 is false.
      case (l: String, r: String) => compare(l, r)
      case (l: Double, r: String) =>
        throw evaluationError(this, s"Type error: $operator cannot be used to compare numbers with strings.")
      case (l: String, r: Double) =>
        throw evaluationError(this, s"Type error: $operator cannot be used to compare numbers with strings.")
      case _ =>
        throw evaluationError(this, s"Type error: $operator only operates on numbers and strings.")
    }
  }

  override def validate(context: ValidationContext) = {
    val leftTypes = left.validate(context)
    val rightTypes = right.validate(context)
    // Each operand is checked on its own; nothing here relates the two sides, so a number/string
    // pair is only rejected in innerEvaluate.
    validateTypesIntersect(this, leftTypes, ReturnTypes(classOf[Double], classOf[String]),
            s"Invalid $operator expression: left operand must be a number or string.")
    validateTypesIntersect(this, rightTypes, ReturnTypes(classOf[Double], classOf[String]),
            s"Invalid $operator expression: right operand must be a number or string.")
    ReturnTypes(classOf[Boolean])
  }
}

case class LessThan(left: Node, right: Node, span: Span) extends RelationalBase(left, right, span) {
  def compare(left: Double, right: Double) = left < right
  def compare(left: String, right: String) = left < right
  /**
   * The operator text is used only to build error messages.
   */
  def operator = "<"
}

case class LessThanEqual(left: Node, right: Node, span: Span) extends RelationalBase(left, right, span) {
  def compare(left: Double, right: Double) = left <= right
  def compare(left: String, right: String) = left <= right
  def operator = "<="
}

case class GreaterThan(left: Node, right: Node, span: Span) extends RelationalBase(left, right, span) {
  def compare(left: Double, right: Double) = left > right
  def compare(left: String, right: String) = left > right
  def operator = ">"
}

case class GreaterThanEqual(left: Node, right: Node, span: Span) extends RelationalBase(left, right, span) {
  def compare(left: Double, right: Double) = left >= right
  def compare(left: String, right: String) = left >= right
  def operator = ">="
}
