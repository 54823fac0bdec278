/*
 * Parses a rules expression string with Rhino's parser and passes the resulting Rhino AST to
 * ASTTranslator, which builds the rule Node tree. Rhino warnings and errors both throw
 * ExpressionValidationException carrying the reported column offset. Parsing therefore stops at
 * the first problem Rhino reports, and no partial tree is returned.
 */
package com.firebase.core.namespace.rules.expressionparser


import com.firebase.core.namespace.rules.ast.Node
import com.firebase.core.namespace.rules.util.ExpressionValidationException
import org.mozilla.javascript.{ ErrorReporter, EvaluatorException, CompilerEnvirons, Parser }

/**
 * This class is an interface to Mozilla's Rhino engine.
 */
object RuleExpressionParser {

  val compilerEnv: CompilerEnvirons = {
    val ce: CompilerEnvirons = new CompilerEnvirons
    ce.setIdeMode(true)
    ce
  }

  /**
   * Parses a rules expression using the Mozilla parser. Returns an AST in our own format.
   * @throws ExpressionValidationException
   */
  def parse(str: String): Node = {
    // A fresh Parser is built on each call, while the compiler settings object is shared by all
    // calls.
    val parser: Parser = new Parser(compilerEnv, rhinoErrorReporter)
    val astNode: org.mozilla.javascript.ast.AstNode = parser.parse(str, "", 0)
    ASTTranslator.translate(astNode)
  }

  object rhinoErrorReporter extends ErrorReporter {

    def warning(message: String, sourceName: String, line: Int, lineSource: String, lineOffset: Int) {
      // Warnings are rejected exactly like errors, so any expression that draws a warning is
      // refused.
      throw new ExpressionValidationException(cleanRhinoMessage(message), lineOffset)
    }

    def error(message: String, sourceName: String, line: Int, lineSource: String, lineOffset: Int) {
      throw new ExpressionValidationException(cleanRhinoMessage(message), lineOffset)
    }

    def runtimeError(message: String, sourceName: String, line: Int, lineSource: String, lineOffset: Int): EvaluatorException = {
      assert(false, "Since we're not running code in Rhino, this should never be called.")
      null
    }

    private def cleanRhinoMessage(str: String): String = {
      // For example, "unexpected end of file" becomes "unexpected end of expression".
      str.replace("end of file", "end of expression")
    }
  }

}
