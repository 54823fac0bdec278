/*
 * Implements the == and != operators of rules expressions, with both comparing values through
 * EqualsHelper.isEqual. Equals decides at validation time whether an ordering is involved. If one
 * is, it stores per-side overrides that turn a string literal into a child ordering built from
 * that string as a path. Evaluation uses those overrides in place of evaluating the literal, so
 * Equals only coerces if validate ran first. NotEquals has no such state and coerces at
 * evaluation, when the other side's evaluated value is an OrderBy.
 */
package com.firebase.core.namespace.rules.ast

import com.firebase.core.namespace.rules.util._
import com.firebase.core.namespace.rules.ast.members.query.OrderBy
import com.firebase.util.collections.path.Path
import com.firebase.util.data

object EqualsHelper {
  // The object sentinel never equals anything; an empty object counts as equal to null.
  def isEqual(leftVal : Any, rightVal : Any) : Boolean = {
    // Testing for the sentinel before comparing makes two sentinels unequal, although plain ==
    // would call them equal.
    if (leftVal != data.ObjectSentinel && rightVal != data.ObjectSentinel) {
      if (leftVal == rightVal || (leftVal == JSONData.EmptyObject && rightVal == null) ||
        (leftVal == null && rightVal == JSONData.EmptyObject)) {
        return true
      }
    }
    return false
  }
}

case class Equals(left: Node, right: Node, span: Span) extends Node {
  // Set during validation when either side is an ordering; string literals are coerced to child orderings.
  var operandOverrides : Option[(Option[OrderBy], Option[OrderBy])] = None

  def innerEvaluate(context: ExpressionContext): Any = {
    operandOverrides match {
      // A None side is evaluated as usual, while a Some side skips evaluation; for an ordering
      // compared with 'name', the right side becomes OrderBy.child of the parsed path.
      case Some(Tuple2(leftLiteral, rightLiteral)) => EqualsHelper.isEqual(
        leftLiteral.getOrElse(left.evaluate(context)),
        rightLiteral.getOrElse(right.evaluate(context)))
      case None => EqualsHelper.isEqual(
        left.evaluate(context), right.evaluate(context))
    }
  }

  def validate(context: ValidationContext): ReturnTypes = {
    val leftTypes = left.validate(context);
    val rightTypes = right.validate(context);
    // When an ordering is involved, checkIsOrderByAndCoerceIfLiteral checks the operands in place
    // of the type intersection checks.
    if (leftTypes.isType(classOf[OrderBy]) || rightTypes.isType(classOf[OrderBy])) {
      operandOverrides = Some((
        checkIsOrderByAndCoerceIfLiteral(left, leftTypes, "left"),
        checkIsOrderByAndCoerceIfLiteral(right, rightTypes, "right")))
    }
    else {
      // Resetting here stops a later validation without orderings from keeping overrides set by an
      // earlier one.
      operandOverrides = None
      Helpers.validateTypesIntersect(this, leftTypes,
        ReturnTypes(classOf[Double], classOf[Boolean], classOf[String], null),
        "Invalid == expression: left operand is not a number, boolean, string, null.")
      Helpers.validateTypesIntersect(this, rightTypes,
        ReturnTypes(classOf[Double], classOf[Boolean], classOf[String], null),
        "Invalid == expression: right operand is not a number, boolean, string, or null.")
    }

    return ReturnTypes(classOf[Boolean])
  }

  private def errString(operand: String) = {
    "Invalid == expression: " + operand +
      " operand must be an ordering or string literal when comparing against an ordering."
  }


  private def checkIsOrderByAndCoerceIfLiteral(value : Any, valueType : ReturnTypes, operand: String) : Option[OrderBy] = {
    // Orderings and null literals get no override, so their evaluated value is compared directly.
    if (valueType.isType(classOf[OrderBy]) || value.isInstanceOf[NullLiteral]) {
      return None
    }

    if (!valueType.isType(classOf[String])) {
      throw Helpers.validationError(this, errString(operand))
    }

    value match {
      case str: StringLiteral => {
        val pathAsString = str.string
        // A string that Path rejects fails validation with the same message as a non-literal.
        val path = Path(pathAsString).getOrElse(throw Helpers.validationError(this, errString(operand)))
        Some(OrderBy.child(path))
      }
      case _ => {
        throw Helpers.validationError(this, errString(operand))
      }
    }
  }
}

case class NotEquals(left: Node, right: Node, span: Span) extends Node {
  def innerEvaluate(context: ExpressionContext): Any = {
    val leftVal : Any = left.evaluate(context)
    val rightVal : Any = right.evaluate(context)

    // A string literal compared with an ordering value is coerced to a child ordering, as in ==.
    return !EqualsHelper.isEqual(coerceIfLiteral(leftVal, left, rightVal),
      coerceIfLiteral(rightVal, right, leftVal))
  }

  private def coerceIfLiteral(value: Any, node: Node, other: Any): Any = (node, other) match {
    // If the string does not parse as a path, the raw string is compared, whereas == rejects that
    // case during validation.
    case (str: StringLiteral, _: OrderBy) => Path(str.string).map(OrderBy.child(_)).getOrElse(value)
    case _ => value
  }

  def validate(context: ValidationContext): ReturnTypes = {
    val leftTypes = left.validate(context);
    val rightTypes = right.validate(context);
    // OrderBy is accepted alongside the plain types, so orderings pass here and any coercion
    // happens only at evaluation.
    Helpers.validateTypesIntersect(this, leftTypes,
      ReturnTypes(classOf[Double], classOf[Boolean], classOf[String], classOf[OrderBy], null),
      "Invalid != expression: left operand is not a number, boolean, string, or null.")
    Helpers.validateTypesIntersect(this, rightTypes,
      ReturnTypes(classOf[Double], classOf[Boolean], classOf[String], classOf[OrderBy], null),
      "Invalid != expression: right operand is not a number, boolean, string, or null.")

    return ReturnTypes(classOf[Boolean])
  }
}
