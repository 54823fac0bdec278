package com.firebase.core.namespace.rules.ast.members.http

import java.net.URLEncoder

import com.firebase.core.namespace.rules.ast.Helpers._
import com.firebase.core.namespace.rules.ast.members.Function
import com.firebase.core.namespace.rules.ast.{Node, FunctionCall}
import com.firebase.core.namespace.rules.util.{ReturnTypes, ExpressionContext, ValidationContext}

object EncodeURL extends Function[Http.type] {

  override def validate(functionCallNode: FunctionCall, context: ValidationContext, argumentNodes: List[Node]): ReturnTypes = {
    // Function call should always have 1 argument.
    if (argumentNodes.length != 1) throw validationError(functionCallNode, "encodeURL() expects 1 argument (the string to escape).")

    // Validate first argument, and make sure it is a string.
    val arg1Types = argumentNodes(0).validate(context)
    // Passes when String is only one of several possible types, so evaluate checks the runtime
    // value again.
    if (!arg1Types.contains(classOf[String])) throw validationError(argumentNodes(0), "Argument 1 of encodeURL() must be a string.")

    // Return type is String.
    ReturnTypes(classOf[String])
  }

  /**
   * Form encoding escapes a literal '+' to %2B before the replace, so only spaces become %20. For
   * example, "a b/c+d" becomes "a+b%2Fc%2Bd" and then "a%20b%2Fc%2Bd".
   */
  override def evaluate(context: ExpressionContext, http: Http.type, node: Node, argumentNodes: List[Node]): String = {
    // Extract and parse the unescaped URL.
    assert(argumentNodes.length == 1, "encodeURL() called without string argument, this should have been caught in validate().")
    // Anything other than a String fails here at run time, because validation did not rule it out.
    val unescapedURL = argumentNodes(0).evaluate(context) match {
      case url: String =>
        url
      case _ =>
        throw evaluationError(argumentNodes(0), "Argument 1 of encodeURL() must be a string.")
    }

    // Encode the URL.  We use URLEncoder's "form encoding" (like a query parameter), and simply replace '+' with
    // '%20', so the result has 'path encoding' (like a URI path).
    URLEncoder.encode(unescapedURL, "UTF-8").replaceAll("\\+", "%20")
  }

}
