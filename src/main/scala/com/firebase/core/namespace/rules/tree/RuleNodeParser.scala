/*
 * Parses a JSON rules document into a RuleNode tree, then validates that tree, and returns either
 * the tree or an error string. The object's parse builds a JsonReader and hands it to the inner
 * RuleNodeParser, which walks tokens recursively. The top level must be an object with a "rules"
 * field, and each rule object gathers .read/.write/.validate expressions, an .indexOn set, at most
 * one $-prefixed default child and any named children. The reader is the only shared state: every
 * helper pulls the next token from it, so helpers must be called in the order the tokens appear.
 * The strict flag reaches the reader, key checks, the trailing EOF check and
 * RegExp2.STRICT_DETERMINIZE_THRESHOLD.
 */
package com.firebase.core.namespace.rules.tree

import com.firebase.core.namespace.rules._
import com.firebase.core.namespace.rules.expressionparser.RuleExpressionParser
import com.firebase.core.namespace.rules.json.{JSONParseException, JsonReader, JsonToken}
import com.firebase.core.namespace.rules.util._
import com.firebase.util.data.IndexDefinition
import com.firebase.util.logging.Logging
import com.firebase.util.result.{Error, Result, Value}
import com.firebase.util.validate.ValidateKey

import scala.util.control.NonFatal

import com.firebase.util.data
import dk.brics.automaton.RegExp2

import scala.collection.mutable

object RuleNodeParser {

  /**
   * Failures come back in two ways: a RulesEngineException thrown during parsing or validation
   * becomes an Error with a trailing newline, while problems collected by the ErrorRecorder become
   * an Error built from errorString. validateRule runs only if parsing finished without throwing.
   */
  def parse(rules: String, strict: Boolean): Result[String, RuleNode] = {
    RegExp2.STRICT_DETERMINIZE_THRESHOLD.withValue(strict) {
      try {
        val reader: JsonReader = new JsonReader(rules, strict)
        val parser: RuleNodeParser = new RuleNodeParser(reader)
        val parsedRules: RuleNode = parser.parse(strict)
        val context: ValidationContext = ValidationContext.create(strict)
        val errorRecorder: ErrorRecorder = new ErrorRecorder
        parsedRules.validateRule(context, errorRecorder)
        if (!errorRecorder.hasErrors) {
          Value(parsedRules)
        } else {
          Error(errorRecorder.errorString())
        }
      } catch {
        // Only non-fatal RulesEngineException instances are caught; any other exception leaves
        // this method.
        case NonFatal(e: RulesEngineException) => Error(e.toErrorString + "\n")
      }
    }
  }

  /**
   * Single-pass recursive descent over one reader, so an instance consumes its reader and cannot
   * parse the same input twice.
   */
  class RuleNodeParser(reader: JsonReader) extends Logging {

    /**
      * document: '{' rules_declaration '}' EOF
      */
    def parse(strict: Boolean): RuleNode = {
      try {
        consumeStartObjectToken()
        // "rules" must be the first key, and because consumeEndObjectToken must then see '}', any
        // further top-level key is rejected.
        expect(reader.nextToken() == JsonToken.FieldName && "rules" == reader.getString, "Expected 'rules' property.")

        val rootNode: RuleNode = parseRuleNode(strict)
        consumeEndObjectToken()
        // In non-strict mode, anything after the closing brace is left unread and ignored.
        if (strict) {
          expect(reader.nextToken() == JsonToken.Eof, "Parse error.")
        }
        return rootNode
      } catch {
        // JSON syntax errors from the reader are rethrown as RulesValidationException with their
        // original location.
        case e: JSONParseException => throw new RulesValidationException(e.getMessage, e.getLocation, e)
      }
    }

    /**
      * Recursively parse rule and filter definitions
      *
      * rule_definition: '{' rule_declaration '}'
      */
    private def parseRuleNode(strict: Boolean): RuleNode = {
      consumeStartObjectToken()
      // Taken after '{' is consumed, so it is the location of that brace token.
      val location: FileLocation = getLocation
      var read: Option[RuleExpression] = None
      var write: Option[RuleExpression] = None
      var validate: Option[RuleExpression] = None
      var defaultRule: Option[DefaultRule] = None
      var indexDeclaration: Option[data.IndexSet] = None

      val children = mutable.HashMap[String, RuleNode]()
      // Each pass reads one key and then its value. The loop ends on '}', and an unterminated
      // object surfaces as a JSONParseException from the reader.
      while (reader.nextToken() != JsonToken.EndObject) {
        assert(reader.getToken == JsonToken.FieldName)
        val fieldName: String = reader.getString
        expect(fieldName.length > 0, "Unexpected empty string.")
        fieldName match {
          case ".read" =>
            expect(read.isEmpty, "Cannot have multiple '.read' rules.")
            read = Some(parseRuleExpression())
          case ".write" =>
            expect(write.isEmpty, "Cannot have multiple '.write' rules.")
            write = Some(parseRuleExpression())
          case ".validate" =>
            expect(validate.isEmpty, "Cannot have multiple '.validate' rules.")
            validate = Some(parseRuleExpression())
          // The trigger's shape is checked, but nothing from it is stored in the returned node.
          case ".function" =>
            parseGCFTriggerNode()
          case ".indexOn" =>
            expect(indexDeclaration.isEmpty, "Cannot have multiple '.indexOn' keys.")
            val indexSet: data.IndexSet = parseIndexDeclaration()
            // An empty array such as [] yields an empty set and fails here.
            expect(indexSet.nonEmpty, "Cannot have an empty .indexOn declaration")
            indexDeclaration = Some(indexSet)
          // Any other key, including an unknown dot-prefixed one, is parsed as a child rule node.
          // The subtree is parsed before the duplicate and token checks, so their errors report
          // the location after the child's closing brace.
          case _ =>
            val ruleNode: RuleNode = parseRuleNode(strict)
            if (fieldName.charAt(0) == '$') {
              // The message is by-name, so defaultRule.get runs only when a default rule already
              // exists.
              expect(defaultRule.isEmpty, s"""Cannot have multiple default rules ('${defaultRule.get.name}' and '$fieldName').""")
              // The '$' is dropped before the check, so "$uid" is checked as "uid".
              expectValidToken(fieldName.substring(1), strict)
              defaultRule = Some(DefaultRule(fieldName, ruleNode))
            } else {
              expect(!children.contains(fieldName), s"'$fieldName' occurs multiple times.")
              expectValidToken(fieldName, strict)
              children.put(fieldName, ruleNode)
            }
        }
      }
      return new RuleNode(location, read, write, validate, children, defaultRule, indexDeclaration)
    }

    /**
      * rule_expression: BOOLEAN | STRING
      */
    private def parseRuleExpression(): RuleExpression = {
      // Only booleans and strings are accepted. For example, the literal true becomes the
      // expression text "true" with a source length of 4.
      val tokenType: JsonToken.Value = reader.nextToken()
      var escapedExpressionString: EscapedString = null
      var tokenLength: Int = 0
      if (JsonToken.True == tokenType) {
        escapedExpressionString = new EscapedString("true")
        tokenLength = 4
      } else if (JsonToken.False == tokenType) {
        escapedExpressionString = new EscapedString("false")
        tokenLength = 5
      } else if (JsonToken.String == tokenType) {
        escapedExpressionString = reader.getEscapedString
        // The 2 counts the surrounding quotes. The length is mapped back to the escaped source text.
        tokenLength = escapedExpressionString.translatePosition(escapedExpressionString.unescapedString.length) + 2
      }
      // Numbers, null, objects and arrays leave the string null and fail here.
      expect(escapedExpressionString != null, "Invalid rule expression.  Expected 'true', 'false', or an expression string.")
      try {
        val node = RuleExpressionParser.parse(escapedExpressionString.unescapedString)
        return new RuleExpression(getLocation, escapedExpressionString, node, tokenLength)
      } catch {
        case e: ExpressionValidationException =>
          val line: Int = getLocation.line
          // e.getPosition indexes the unescaped text. It is translated back to the escaped source,
          // and the 1 skips the opening quote, so the column points inside the string token.
          val column: Int = getLocation.column + 1 + escapedExpressionString.translatePosition(e.getPosition)
          throw new RulesValidationException(e.getMessage, new FileLocation(line, column), e)
      }
    }

    /**
      * Parse a dispatch trigger definition.
      */
    private def parseGCFTriggerNode() {
      consumeStartObjectToken()

      var name: Option[RuleExpression] = None
      var criteria: Option[RuleExpression] = None

      while (reader.nextToken() != JsonToken.EndObject) {
        assert(reader.getToken == JsonToken.FieldName)
        val fieldName: String = reader.getString
        expect(fieldName.length > 0, "Unexpected empty string.")
        fieldName match {
          case "name" =>
            expect(name.isEmpty, "Cannot have multiple 'method' definitions in a dispatch trigger.")
            name = Some(parseRuleExpression())
          case "condition" =>
            expect(criteria.isEmpty, "Cannot have multiple 'criteria' definitions in a dispatch trigger.")
            criteria = Some(parseRuleExpression())
          case _ => throw new RulesValidationException("unrecognized field in dispatch trigger definition", getLocation)
        }
      }

      (name, criteria) match {
        case (Some(_), Some(_)) => // Success! both fields are present;
        case (None, _) => throw new RulesValidationException("No 'name' defined for function trigger", reader.getTokenLocation)
        case (_, None) => throw new RulesValidationException("No 'condition' defined for function trigger", reader.getTokenLocation)
      }
    }

    /**
      * index_declaration: STRING | '[' index_declaration_list ']'
      * index_declaration_list: STRING | STRING ',' index_declaration_list
      */
    private def parseIndexDeclaration(): data.IndexSet = reader.nextToken() match {
      case JsonToken.String => Set(parseSingleIndexDeclaration())
      case JsonToken.BeginArray =>
        val setBuilder = Set.newBuilder[IndexDefinition[_]]
        var token = reader.nextToken()
        while (token == JsonToken.String) {
          setBuilder += parseSingleIndexDeclaration()
          token = reader.nextToken()
        }
        expect(token == JsonToken.EndArray, "Invalid indexOn expression. Expected ']'")
        setBuilder.result()
      case _ => throw new RulesValidationException("Invalid indexOn expression. Must be either a string or an array of strings", getLocation)
    }

    /**
     * Reads the string of the token already consumed, and IndexDefinition alone decides whether it
     * is a valid index.
     */
    private def parseSingleIndexDeclaration(): IndexDefinition[_] = {
      val rawString: String = reader.getString
      IndexDefinition(rawString) match {
        case Value(idx) => idx
        case Error(_) => throw new RulesValidationException(s"Invalid key: $rawString. Index must be either .value or declared on a valid path", reader.getTokenLocation)
      }
    }

    /**
     * Copies the line and column of the current token into a new FileLocation.
     */
    private def getLocation: FileLocation = new FileLocation(reader.getTokenLocation.line, reader.getTokenLocation.column)

    private def consumeStartObjectToken() {
      expect(reader.nextToken() == JsonToken.BeginObject, "Expected '{'.")
    }

    private def consumeEndObjectToken() {
      expect(reader.nextToken() == JsonToken.EndObject, "Expected '}'.")
    }

    /**
     * A key that ValidateKey rejects throws in strict mode. In lenient mode it is only logged, and
     * the key is still kept.
     */
    private def expectValidToken(childName: String, strict: Boolean) {
      if (ValidateKey.isNotValidToken(childName)) {
        val e: RulesValidationException = new RulesValidationException(INVALID_TOKEN_ERROR, reader.getTokenLocation)
        if (strict) {
          throw e
        } else {
          error("Invalid token found while parsing ruleset", e)
        }
      }
    }

    /**
     * The message is built only on failure, and the exception carries the location of the current
     * token.
     */
    private def expect(expectation: Boolean, error: => String) {
      if (!expectation) {
        throw new RulesValidationException(error, reader.getTokenLocation)
      }
    }
  }
}
