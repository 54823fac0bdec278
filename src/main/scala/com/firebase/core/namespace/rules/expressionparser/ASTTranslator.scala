/*
 * Turns a parsed Rhino JavaScript tree into the rules AST, accepting only one expression built
 * from names, property access, calls, literals, the ternary and a fixed set of operators.
 * translate is the recursive entry point, and three helpers handle infix operators, unary
 * operators and keyword literals. Each node it builds gets a Span taken from the matching Rhino
 * node's absolute position and length. Any rejected construct throws an
 * ExpressionValidationException that carries only the offending node's start position, so
 * translation stops at the first problem it meets.
 */
package com.firebase.core.namespace.rules.expressionparser

import com.firebase.core.namespace.rules.ast
import com.firebase.core.namespace.rules.ast.Node
import com.firebase.core.namespace.rules.util.{ExpressionValidationException, Span}
import org.mozilla.javascript.Token
import org.mozilla.javascript.ast._

import scala.collection.JavaConverters._

/**
 * Translates Rhino AST into our AST while verifying that no forbidden syntaxes are present in the
 * script.
 */
object ASTTranslator {

  /**
   * Matches on the Rhino node class. Statement and parenthesis wrappers produce no node of their
   * own, so "(a)" becomes the same Identifier as "a", with the inner node's span. PropertyGet is
   * matched before InfixExpression because in Rhino it is a subclass of InfixExpression and would
   * otherwise reach the operator table.
   */
  def translate(rhinoNode: AstNode): Node = {
    val span = getRhinoNodeSpan(rhinoNode)
    import ast.{FunctionCall => AstFunctionCall, NumberLiteral => AstNumberLiteral, StringLiteral => AstStringLiteral, ArrayLiteral => AstArrayLiteral, RegexLiteral => AstRegexLiteral}
    rhinoNode match {
      case rhinoNode: AstRoot => translateRoot(rhinoNode)
      case rhinoNode: Name => ast.Identifier(rhinoNode.getIdentifier, span)
      // Bracket access keeps its element as a full expression, so a[b] reads the property named by
      // the value of b.
      case rhinoNode: ElementGet => ast.PropertyGet(translate(rhinoNode.getTarget), translate(rhinoNode.getElement), span)
      case rhinoNode: PropertyGet =>
        // The dotted name becomes a string literal spanning just the name, so a.b and a['b'] give
        // the same PropertyGet shape.
        val stringNode = AstStringLiteral(rhinoNode.getProperty.getIdentifier, getRhinoNodeSpan(rhinoNode.getProperty))
        ast.PropertyGet(translate(rhinoNode.getTarget), stringNode, span)
      // Arguments are translated in source order, and an empty argument list gives an empty List.
      case rhinoNode: FunctionCall => AstFunctionCall(translate(rhinoNode.getTarget), rhinoNode.getArguments.asScala.toList.map(f => translate(f)), span)
      case rhinoNode: ExpressionStatement => translate(rhinoNode.getExpression)
      case rhinoNode: ParenthesizedExpression => translate(rhinoNode.getExpression)
      case rhinoNode: InfixExpression => translateInfixExpression(rhinoNode)
      case rhinoNode: UnaryExpression => translateUnaryExpression(rhinoNode)
      case rhinoNode: NumberLiteral => AstNumberLiteral(rhinoNode.getNumber, span)
      case rhinoNode: StringLiteral => AstStringLiteral(rhinoNode.getValue, span)
      case rhinoNode: KeywordLiteral => translateKeywordLiteral(rhinoNode)
      case rhinoNode: ArrayLiteral => AstArrayLiteral(rhinoNode.getElements.asScala.toList.map(f => translate(f)), span)
      case rhinoNode: RegExpLiteral => AstRegexLiteral(rhinoNode.getValue, rhinoNode.getFlags, span)
      case rhinoNode: ConditionalExpression => ast.Ternary(translate(rhinoNode.getTestExpression), translate(rhinoNode.getTrueExpression), translate(rhinoNode.getFalseExpression), span)
      // Each forbidden construct names itself in the message, for example a while loop yields
      // "Rule expressions may not contain loops.".
      case rhinoNode: IfStatement => throw invalidError(rhinoNode, "if statements")
      case rhinoNode: ForLoop => throw invalidError(rhinoNode, "loops")
      case rhinoNode: ForInLoop => throw invalidError(rhinoNode, "loops")
      case rhinoNode: DoLoop => throw invalidError(rhinoNode, "loops")
      case rhinoNode: WhileLoop => throw invalidError(rhinoNode, "loops")
      case rhinoNode: ObjectLiteral => throw invalidError(rhinoNode, "object literals")
      case rhinoNode: ReturnStatement => throw invalidError(rhinoNode, "'return'")
      case rhinoNode: SwitchCase => throw invalidError(rhinoNode, "'switch'")
      case rhinoNode: ThrowStatement => throw invalidError(rhinoNode, "'throw'")
      case rhinoNode: TryStatement => throw invalidError(rhinoNode, "'try'")
      case rhinoNode: VariableDeclaration => throw invalidError(rhinoNode, "variable declarations")
      case rhinoNode: FunctionNode => throw invalidError(rhinoNode, "function definitions")
      // Any Rhino node class not listed above is rejected with a generic message.
      case _ => throw error(rhinoNode, "Unsupported javascript syntax.")
    }
  }

  /**
   * Validates that the script is exactly one expression statement. Any function in the script is
   * rejected at the first one found. For "a; b" the error points at b, the second statement.
   */
  private def translateRoot(root: AstRoot): Node = {
    if (root.getFunctionCount > 0) {
      throw invalidError(root.getFunctionNode(0), "functions")
    }
    if (root.getStatements.size == 0) {
      throw error(root, "Rule expression may not be empty.")
    }
    if (root.getStatements.size > 1) {
      throw invalidError(root.getStatements.get(1), "multiple expressions")
    }
    translate(root.getStatements.get(0))
  }

  private def translateInfixExpression(node: InfixExpression): Node = {
    val span = getRhinoNodeSpan(node)
    node match {
      // Assignment is an InfixExpression subclass in Rhino, so it is rejected here before its
      // operator token is looked at.
      case node: Assignment => throw invalidError(node, "assignments")
      case _ =>
    }
    import ast.{Add => AstAdd, And => AstAnd, Divide => AstDivide, Equals => AstEquals, GreaterThan => AstGreaterThan, GreaterThanEqual => AstGreaterThanEqual, LessThan => AstLessThan, LessThanEqual => AstLessThanEqual, Modulus => AstModulus, Multiply => AstMultiply, NotEquals => AstNotEquals, Or => AstOr, Subtract => AstSubtract}
    node.getOperator match {
      case Token.EQ => AstEquals(translate(node.getLeft), translate(node.getRight), span)
      case Token.NE => AstNotEquals(translate(node.getLeft), translate(node.getRight), span)
      case Token.LT => AstLessThan(translate(node.getLeft), translate(node.getRight), span)
      case Token.LE => AstLessThanEqual(translate(node.getLeft), translate(node.getRight), span)
      case Token.GT => AstGreaterThan(translate(node.getLeft), translate(node.getRight), span)
      case Token.GE => AstGreaterThanEqual(translate(node.getLeft), translate(node.getRight), span)
      case Token.ADD => AstAdd(translate(node.getLeft), translate(node.getRight), span)
      case Token.SUB => AstSubtract(translate(node.getLeft), translate(node.getRight), span)
      case Token.MUL => AstMultiply(translate(node.getLeft), translate(node.getRight), span)
      case Token.DIV => AstDivide(translate(node.getLeft), translate(node.getRight), span)
      case Token.MOD => AstModulus(translate(node.getLeft), translate(node.getRight), span)
      // Strict and loose equality map to the same nodes, so "===" and "==" cannot be told apart
      // after translation.
      case Token.SHEQ => AstEquals(translate(node.getLeft), translate(node.getRight), span)
      case Token.SHNE => AstNotEquals(translate(node.getLeft), translate(node.getRight), span)
      // Token.OR and Token.AND are the "||" and "&&" operators.
      case Token.OR => AstOr(translate(node.getLeft), translate(node.getRight), span)
      case Token.AND => AstAnd(translate(node.getLeft), translate(node.getRight), span)

      // Not supported:
      case _ =>
        // Operators unknown to Rhino cannot be named in the message.
        throw (try invalidError(node, "'" + AstNode.operatorToString(node.getOperator) + "' operator") catch {
          case _: Throwable => error(node, "Unsupported javascript.")
        })
    }
  }

  private def translateUnaryExpression(node: UnaryExpression): Node = {
    val span = getRhinoNodeSpan(node)
    import ast.{Not => AstNot, Negate => AstNegate}
    // Only logical not and unary minus are kept; any other unary operator, such as unary plus, is
    // rejected by its printed operator name.
    node.getOperator match {
      case Token.NOT => AstNot(translate(node.getOperand), span)
      case Token.NEG => AstNegate(translate(node.getOperand), span)
      case _ => throw invalidError(node, "'" + AstNode.operatorToString(node.getOperator) + "' operator")
    }
  }

  private def translateKeywordLiteral(node: KeywordLiteral): Node = {
    val span = getRhinoNodeSpan(node)
    import ast.{FalseLiteral => AstFalseLiteral, NullLiteral => AstNullLiteral, TrueLiteral => AstTrueLiteral}
    // Only null, true and false become literals; "this" and "debugger" get named errors, and any
    // other keyword gets the generic one.
    node.getType match {
      case Token.NULL => AstNullLiteral(span)
      case Token.THIS => throw invalidError(node, "'this' keyword")
      case Token.FALSE => AstFalseLiteral(span)
      case Token.TRUE => AstTrueLiteral(span)
      case Token.DEBUGGER => throw invalidError(node, "'debugger' keyword")
      case _ => throw error(node, "Unsupported javascript.")
    }
  }

  /**
   * The absolute position is counted from the start of the parsed script, so spans index into the
   * full rule expression text.
   */
  private def getRhinoNodeSpan(node: AstNode): Span = {
    new Span(node.getAbsolutePosition, node.getLength)
  }

  private def invalidError(node: AstNode, invalidThing: String): Exception = {
    error(node, "Rule expressions may not contain " + invalidThing + ".")
  }

  private def error(node: AstNode, str: String): Exception = {
    new ExpressionValidationException(str, node.getAbsolutePosition)
  }

}
