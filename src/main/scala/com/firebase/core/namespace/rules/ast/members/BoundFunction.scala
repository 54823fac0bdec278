/*
 * Captures a receiver and call-site node with a Function, so later evaluation needs only the
 * context and argument nodes.
 */
package com.firebase.core.namespace.rules.ast.members

import com.firebase.core.namespace.rules.ast.Node
import com.firebase.core.namespace.rules.util.ExpressionContext

class BoundFunction[T](data: T, function: Function[T], functionNode: Node) {
  def evaluate(context: ExpressionContext, argumentNodes: List[Node]): Any =
    function.evaluate(context, data, functionNode, argumentNodes)
}
