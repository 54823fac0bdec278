/*
 * Base of the expression tree. Each node supplies a source span, a validate step that returns its
 * possible types, and an innerEvaluate step. Callers use the final evaluate, which passes each
 * result to the context's rule tracker before returning it. The companion lists a node's direct
 * children.
 */
package com.firebase.core.namespace.rules.ast

import com.firebase.core.namespace.rules.util._

abstract class Node {
  def span: Span
  protected def innerEvaluate(context: ExpressionContext): Any
  /**
   * This is final so subclasses cannot skip tracking; they override innerEvaluate instead.
   */
  final def evaluate(context: ExpressionContext): Any = trackReturn(innerEvaluate(context), context)
  def validate(context: ValidationContext): ReturnTypes

  // Reports each node's result to the rule tracker before handing it back.
  private def trackReturn(evalOutput: Any, context: ExpressionContext): Any = {
    context.ruleTracker.trackNodeOutput(this, evalOutput)
    evalOutput
  }
}

object Node {
  /**
   * A function call yields its target and then its arguments. Literals and identifiers yield an
   * empty list. An unlisted node type raises a MatchError.
   */
  def childrenOf(node: Node): List[Node] = node match {
    case op: Add => List(op.left, op.right)
    case op: Subtract => List(op.left, op.right)
    case op: Multiply => List(op.left, op.right)
    case op: Divide => List(op.left, op.right)
    case op: Modulus => List(op.left, op.right)
    case op: Negate => List(op.operand)
    case op: Equals => List(op.left, op.right)
    case op: NotEquals => List(op.left, op.right)
    case op: FunctionCall => op.target :: op.arguments
    case op: Identifier => List()
    case op: TrueLiteral => List()
    case op: FalseLiteral => List()
    case op: NullLiteral => List()
    case op: NumberLiteral => List()
    case op: StringLiteral => List()
    case op: RegexLiteral => List()
    case op: ArrayLiteral => op.elements
    case op: And => List(op.left, op.right)
    case op: Or => List(op.left, op.right)
    case op: Not => List(op.expr)
    case op: PropertyGet => List(op.target, op.property)
    case op: LessThan => List(op.left, op.right)
    case op: LessThanEqual => List(op.left, op.right)
    case op: GreaterThan => List(op.left, op.right)
    case op: GreaterThanEqual => List(op.left, op.right)
    case op: Ternary => List(op.condition, op.ifTrue, op.ifFalse)
  }
}
