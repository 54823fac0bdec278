/*
 * Implements the contains string member. Validate rejects any call that lacks exactly one argument
 * able to produce a String, and reports a Boolean result. Evaluate assumes validation passed and
 * tests whether the receiver holds the argument's value as a substring.
 */
package com.firebase.core.namespace.rules.ast.members.string

import com.firebase.core.namespace.rules.ast.Helpers._
import com.firebase.core.namespace.rules.ast.members.Function
import com.firebase.core.namespace.rules.ast.{FunctionCall, Node}
import com.firebase.core.namespace.rules.util.{ExpressionContext, ReturnTypes, ValidationContext}

object Contains extends Function[String] {
	def validate(functionCallNode: FunctionCall, context: ValidationContext, argumentNodes: List[Node]): ReturnTypes = {
		if (argumentNodes.length != 1) {
			throw validationError(functionCallNode, "contains() expects 1 argument.")
		}

		val arg1Types = argumentNodes(0).validate(context)
		if (!(arg1Types contains classOf[String])) {
			throw validationError(argumentNodes(0), "contains() expects a string argument.")
		}

		ReturnTypes(classOf[Boolean])
	}

	def evaluate(context: ExpressionContext, string: String, node: Node, argumentNodes: List[Node]) = {
		assert(argumentNodes.length == 1, "contains() called with wrong number of arguments?  This should have been caught in validate().")
		// The argument may have possible types other than String, so a non-string value becomes an
		// evaluation error here.
		val substring = argumentNodes(0).evaluate(context) match {
			case s: String => s
			case _ => throw evaluationError(argumentNodes(0), "contains() expects a string argument.")
		}
		// Case-sensitive: "rules" contains "ule" is true, and an empty substring gives true.
		string contains substring
	}
}
