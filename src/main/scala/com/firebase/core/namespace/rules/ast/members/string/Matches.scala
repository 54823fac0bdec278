/*
 * Implements the matches string member, whose argument must be a regular expression literal.
 * Validate checks that the single argument can yield a compiled dk.brics RunAutomaton and declares
 * a Boolean result. Evaluate runs that automaton over the receiver string.
 */
package com.firebase.core.namespace.rules.ast.members.string

import com.firebase.core.namespace.rules.ast.Helpers._
import com.firebase.core.namespace.rules.ast.members.Function
import com.firebase.core.namespace.rules.ast.{FunctionCall, Node}
import com.firebase.core.namespace.rules.util.{ExpressionContext, ReturnTypes, ValidationContext}
import dk.brics.automaton.RunAutomaton

object Matches extends Function[String] {
	def validate(functionCallNode: FunctionCall, context: ValidationContext, argumentNodes: List[Node]): ReturnTypes = {
		if (argumentNodes.length != 1) {
			throw validationError(functionCallNode, "matches() expects 1 regular expression literal argument.")
		}

		val arg1Types = argumentNodes(0).validate(context)
		// A plain string expression does not pass; only nodes whose possible types include
		// RunAutomaton are accepted.
		if (!(arg1Types contains classOf[RunAutomaton])) {
			throw validationError(argumentNodes(0), "matches() expects a regular expression literal argument.")
		}

		ReturnTypes(classOf[Boolean])
	}

	def evaluate(context: ExpressionContext, string: String, node: Node, argumentNodes: List[Node]) = {
		assert(argumentNodes.length == 1, "matches() called with wrong number of arguments?  This should have been caught in validate().")
		val regex = argumentNodes(0).evaluate(context) match {
			case r: RunAutomaton => r
			case _ => throw evaluationError(argumentNodes(0), "matches() expects a regular expression literal argument.")
		}
		// The automaton accepts or rejects the whole string, so this is a full match rather than a
		// search for a substring.
		regex.run(string)
	}
}
