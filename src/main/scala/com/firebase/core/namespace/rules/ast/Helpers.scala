/*
 * Shared helpers for rule expression nodes: they format numbers as text, and they build or throw
 * validation and evaluation exceptions positioned at the start of a node's span.
 */
package com.firebase.core.namespace.rules.ast

import com.firebase.core.namespace.rules.util._

object Helpers {

  /**
   * Whole values print without a decimal part, so 3.0 gives "3" while 2.5 stays "2.5".
   */
  def doubleToString(x: Double): String = {
    if (x.toLong == x) x.toLong.toString else x.toString
  }

  def validateTypesIntersect(node: Node, actual: ReturnTypes, expected: ReturnTypes, errorString: String): Unit = {
    if (!actual.intersects(expected)) {
      throw Helpers.validationError(node, errorString)
    }
  }

  def validateTypeIs(node: Node, actual: ReturnTypes, expected: Any, errorString: String): Unit = {
    if (!actual.isType(expected)) {
      throw Helpers.validationError(node, errorString)
    }
  }

  def validationError(node: Node, errorString: String) =
    new ExpressionValidationException(errorString, node.span.start)

  def evaluationError(node: Node, errorString: String) =
    new ExpressionEvaluationException(errorString, node.span.start)

}
