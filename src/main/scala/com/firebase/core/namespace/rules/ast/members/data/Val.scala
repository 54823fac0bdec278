/*
 * Implements val(), a call that takes no arguments and reads the raw value stored at a data
 * location. validate types the result as the set Data.Types. evaluate runs after that check and
 * passes each value through unchanged, except that a Long is widened.
 */
package com.firebase.core.namespace.rules.ast.members.data

import com.firebase.core.namespace.rules.ast.{Node, FunctionCall}
import com.firebase.core.namespace.rules.ast.Helpers.validationError
import com.firebase.core.namespace.rules.ast.members.{Function}
import com.firebase.core.namespace.rules.data.Data
import com.firebase.core.namespace.rules.util.{ExpressionContext, ValidationContext, ReturnTypes}

//val() - returns the value at this location
object Val extends Function[Data] {
  override def validate(functionCallNode: FunctionCall, context: ValidationContext, argumentNodes: List[Node])
  : ReturnTypes = {
    if (argumentNodes.length != 0) {
      throw validationError(functionCallNode, "val() expects no arguments.")
    }
    new ReturnTypes(Data.Types)
  }

  override def evaluate(context: ExpressionContext, data: Data, node: Node, argumentNodes: List[Node]) = {
    assert(argumentNodes.length == 0, "val() called with arguments?  This should have been caught in validate().")
    val returnVal = data.value
    // Long values are widened to Double so numbers come back as one type, for example 5L becomes
    // 5.0. Above 2^53 the conversion can round, so 9007199254740993L becomes 9007199254740992.0.
    if (returnVal.isInstanceOf[Long]) {
      returnVal.asInstanceOf[Long].toDouble
    } else {
      returnVal
    }
  }

}
