/*
 * Implements the beginsWith string member in two phases: validate runs on the parsed call, checks
 * arity and that the argument can yield a String, and declares a Boolean result. Evaluate later
 * computes the argument and tests the receiver's prefix.
 */
package com.firebase.core.namespace.rules.ast.members.string

import com.firebase.core.namespace.rules.ast.Helpers._
import com.firebase.core.namespace.rules.ast.members.Function
import com.firebase.core.namespace.rules.ast.{FunctionCall, Node}
import com.firebase.core.namespace.rules.util.{ExpressionContext, ReturnTypes, ValidationContext}

object BeginsWith extends Function[String] {
	def validate(functionCallNode: FunctionCall, context: ValidationContext, argumentNodes: List[Node]): ReturnTypes = {
		if (argumentNodes.length != 1) {
			throw validationError(functionCallNode, "beginsWith() expects 1 argument.")
		}

		val arg1Types = argumentNodes(0).validate(context)
		// A String only has to be one of the argument's possible types, so evaluate still
		// re-checks the actual value.
		if (!(arg1Types contains classOf[String])) {
			throw validationError(argumentNodes(0), "beginsWith() expects a string argument.")
		}

		ReturnTypes(classOf[Boolean])
	}

	def evaluate(context: ExpressionContext, string: String, node: Node, argumentNodes: List[Node]) = {
		assert(argumentNodes.length == 1, "beginsWith() called with wrong number of arguments?  This should have been caught in validate().")
		val prefix = argumentNodes(0).evaluate(context) match {
			case s: String => s
			case _ => throw evaluationError(argumentNodes(0), "beginsWith() expects a string argument.")
		}
		// Case-sensitive, and an empty prefix always gives true.
		string.startsWith(prefix)
	}
}
