/*
 * Defines the two-phase contract for rule-language member functions: validate checks the argument
 * nodes and reports the possible return types, and evaluate computes the value against a receiver
 * of type T.
 */
package com.firebase.core.namespace.rules.ast.members

import com.firebase.core.namespace.rules.ast.{ FunctionCall, Node }
import com.firebase.core.namespace.rules.util.{ ExpressionContext, ReturnTypes, ValidationContext }

trait Function[T] {
  def validate(functionCallNode: FunctionCall, context: ValidationContext, argumentNodes: List[Node]): ReturnTypes
  def evaluate(context: ExpressionContext, data: T, node: Node, argumentNodes: List[Node]): Any
}

trait ContextFunction extends Function[Unit] {
  def evaluate(context: ExpressionContext, node: Node, argumentNodes: List[Node]): Any

  /**
   * Final so implementers write only the receiverless form; the Unit receiver carries nothing and
   * is dropped.
   */
  override final def evaluate(context: ExpressionContext, data: Unit, node: Node, argumentNodes: List[Node]): Any =
    evaluate(context, node, argumentNodes)

  def bind(node: Node): BoundFunction[Unit] = new BoundFunction[Unit]((), this, node)
}
