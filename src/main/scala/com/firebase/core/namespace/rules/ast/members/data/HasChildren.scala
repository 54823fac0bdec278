/*
 * Implements hasChildren() for a data location: validate checks the call shape when the rules are
 * compiled, and evaluate answers it against a Data node. evaluate expects validate to have run
 * first, because it only asserts the argument count and the ArrayLiteral shape that validate
 * enforces. With no argument the call tests whether the location holds an object. With an array it
 * tests that every named child has a non-null value.
 */
package com.firebase.core.namespace.rules.ast.members.data

import com.firebase.core.namespace.rules.ast.{ArrayLiteral, Node, FunctionCall}
import com.firebase.core.namespace.rules.ast.Helpers.{validateTypesIntersect, validationError, evaluationError}
import com.firebase.core.namespace.rules.ast.members.Function
import com.firebase.core.namespace.rules.data.Data
import com.firebase.core.namespace.rules.util.{ExpressionContext, ValidationContext, ReturnTypes}
import com.firebase.util.data.ObjectSentinel

object HasChildren extends Function[Data] {
  override def validate(functionCallNode: FunctionCall, context: ValidationContext, argumentNodes: List[Node])
  : ReturnTypes = {
    // A second argument is reported at its own node, so the error points at the first extra
    // argument rather than at the call.
    if (argumentNodes.length > 1) {
      throw validationError(argumentNodes(1),
        "hasChildren() expects only a single argument (containing an array of child names)."
      )
    }
    if (argumentNodes.length == 1) {
      argumentNodes(0) match {
        case arr: ArrayLiteral => {
          arr.elements.foreach(element => {
            // Each element is validated with string literals treated as paths, and its possible
            // result types are then checked against String.
            validateTypesIntersect(element,
              element.validate(context.validateStringLiteralAsPath(true)),
              ReturnTypes(classOf[String]),
              "hasChildren() expects an array of strings."
            )
          })
        }
        case _ => throw validationError(argumentNodes(0),
          "hasChildren() expects an array of child names."
        )
      }
    }
    ReturnTypes(classOf[Boolean])
  }

  override def evaluate(context: ExpressionContext, data: Data, node: Node, argumentNodes: List[Node]): Any = {
    assert(argumentNodes.length <= 1,
      "hasChildren() called with more than 1 argument.  Should have been caught in validate()."
    )
    if (argumentNodes.length == 0) {
      //Without a list of children, this just tests whether the location holds an object.
      return data.value == ObjectSentinel
    } else {
      assert(argumentNodes(0).isInstanceOf[ArrayLiteral],
        "hasChildren() called with non-ArrayLiteral argument.  Should have been caught in validate."
      )
      val array = argumentNodes(0).asInstanceOf[ArrayLiteral]
      // Elements are evaluated in order, and the return inside the closure leaves evaluate at the
      // first missing child. For ['a', 'b'] with 'a' absent, the result is false and 'b' is never
      // evaluated, so a bad later element raises no error. An empty array yields true.
      array.elements.foreach(element => {
        val childName = element.evaluate(context)
        if (!childName.isInstanceOf[String]) {
          throw evaluationError(element,
            "hasChildren(): Required children array must contain only strings."
          )
        }
        if (data.child(childName.asInstanceOf[String]).value == null) {
          return false
        }
      })
      return true
    }
  }
}
