/*
 * Implements the replace string member, which takes a search string and a replacement. Validate
 * checks that there are exactly two arguments that can each yield a String, and declares a String
 * result. Evaluate computes both and substitutes every literal occurrence in the receiver.
 */
package com.firebase.core.namespace.rules.ast.members.string

import com.firebase.core.namespace.rules.ast.Helpers._
import com.firebase.core.namespace.rules.ast.members.Function
import com.firebase.core.namespace.rules.ast.{FunctionCall, Node}
import com.firebase.core.namespace.rules.util.{ExpressionContext, ReturnTypes, ValidationContext}

object Replace extends Function[String]  {
	def validate(functionCallNode: FunctionCall, context: ValidationContext, argumentNodes: List[Node]): ReturnTypes = {
		if (argumentNodes.length != 2) {
			throw validationError(functionCallNode, "replace() expects two arguments.")
		}

		// Only the first argument is validated with validateStringLiteralAsPath(false) applied to
		// the context; the second uses the context as passed in.
		val arg1Types = argumentNodes(0).validate(context.validateStringLiteralAsPath(false))
		if (!(arg1Types contains classOf[String])) {
			throw validationError(argumentNodes(0), "Argument 1 of replace() must be a string.")
		}

		val arg2Types = argumentNodes(1).validate(context)
		if (!(arg2Types contains classOf[String])) {
			throw validationError(argumentNodes(1), "Argument 2 of replace() must be a string.")
		}

		ReturnTypes(classOf[String])
	}

	def evaluate(context: ExpressionContext, string: String, node: Node, argumentNodes: List[Node]) = {
		assert(argumentNodes.length == 2, "replace() called with wrong number of arguments?  This should have been caught in validate().")
		val from = argumentNodes(0).evaluate(context) match {
			case s: String => s
			case _ => throw evaluationError(argumentNodes(0), "Argument 1 of replace() must be a string.")
		}
		val to = argumentNodes(1).evaluate(context) match {
			case s: String => s
			case _ => throw evaluationError(argumentNodes(1), "Argument 2 of replace() must be a string.")
		}
		// Both arguments are treated literally, not as regex: "a.b.c" with "." and "/" gives
		// "a/b/c".
		string.replaceAllLiterally(from, to)
	}
}
