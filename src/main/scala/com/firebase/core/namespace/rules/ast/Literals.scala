/*
 * Defines the literal nodes of the rules expression tree: each evaluates to a fixed value and,
 * when validated, reports its result type through ReturnTypes. Validation must run before
 * evaluation, because the regex node compiles its automaton only in validate and stores it in a
 * mutable field that evaluation reads. String literals also go to the validation context for a
 * possible path check, and array literals are rejected during validation.
 */
package com.firebase.core.namespace.rules.ast

import com.firebase.core.namespace.rules.util.{ ExpressionContext, ReturnTypes, Span, ValidationContext }
import dk.brics.automaton.{ RegExp2, RunAutomaton }

case class TrueLiteral(span: Span) extends Node {
  def innerEvaluate(context: ExpressionContext): Any = true

  def validate(context: ValidationContext) = ReturnTypes(classOf[Boolean])
}

case class FalseLiteral(span: Span) extends Node {
  def innerEvaluate(context: ExpressionContext): Any = false

  def validate(context: ValidationContext) = ReturnTypes(classOf[Boolean])
}

case class NullLiteral(span: Span) extends Node {
  def innerEvaluate(context: ExpressionContext): Any = null

  /**
   * A null literal reports null as its type instead of a class.
   */
  def validate(context: ValidationContext) = ReturnTypes(null)
}

case class NumberLiteral(number: Double, span: Span) extends Node {
  def innerEvaluate(context: ExpressionContext): Any = number

  def validate(context: ValidationContext) = ReturnTypes(classOf[Double])
}

case class StringLiteral(string: String, span: Span) extends Node {
  def innerEvaluate(context: ExpressionContext): Any = string

  def validate(context: ValidationContext) = {
    context.maybeValidateStringLiteralAsPath(this, string)
    ReturnTypes(classOf[String])
  }
}

case class RegexLiteral(pattern: String, flags: String, span: Span) extends Node {
  /**
   * Set only by validate, so evaluating a node that was never validated hits the assertion below.
   */
  var compiledRegex: Option[RunAutomaton] = None

  def innerEvaluate(context: ExpressionContext): Any = compiledRegex.getOrElse({
    throw new AssertionError("No compiled regular expression, should have been processed in validation")
  })

  def validate(context: ValidationContext) = {
    // Only an empty flag string or exactly "i" passes, so "ii" or "gi" are rejected.
    if (!(flags == "" || flags == "i")) {
      throw Helpers.validationError(this, "regular expressions do not support flags other than i")
    }

    var bitFlags = 0
    if (flags.contains("i")) {
      // case-insensitive matching flag
      bitFlags |= RegExp2.CASE_INSENSITIVE
    }

    try {
      // the automaton matches whole strings, so unanchored ends get a wildcard
      var regex = pattern
      // Example: "^ab" becomes "ab.*", "ab$" becomes ".*ab", and plain "ab" becomes ".*ab.*".
      regex = if (regex.startsWith("^")) regex.substring(1) else ".*" + regex
      regex = if (regex.endsWith("$")) regex.substring(0, regex.length - 1) else regex + ".*"
      compiledRegex = Some(new RunAutomaton(new RegExp2(regex, bitFlags).toAutomaton))
    } catch {
      // Malformed patterns surface from RegExp2 as IllegalArgumentException and become validation
      // errors on this node.
      case e: IllegalArgumentException =>
        throw Helpers.validationError(this, e.getMessage)
    }

    ReturnTypes(classOf[RunAutomaton])
  }
}

case class ArrayLiteral(elements: List[Node], span: Span) extends Node {
  def innerEvaluate(context: ExpressionContext): Any = {
    assert(false, "ArrayLiteral.evaluate() should never be called. We should have caught this in .validate().")
  }

  def validate(context: ValidationContext) = {
    // Always throws, so innerEvaluate is never reached once validation has run.
    throw Helpers.validationError(this, "Unexpected array literal.")
  }
}
