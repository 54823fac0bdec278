package com.firebase.core.namespace.rules.tracker

import com.firebase.core.namespace.rules.ast._
import com.firebase.core.namespace.rules.tree.{DefaultRule, RuleExpression, RuleNode}
import com.firebase.core.namespace.rules.util.FileLocation

class RuleTrackerException(error: String, cause: Exception = null) extends Exception(error, cause)

/**
 * RuleTracker interface
 * Records rule usage and calculates rule coverage
 */
trait RuleTracker {
  def buildReport(rules: String): Map[String, Any]
  def forNodes(expr: RuleExpression): NodeRuleTracker
}

trait NodeRuleTracker {
  def trackNodeOutput(node: Node, nodeOutput: Any): Unit
}

trait RuleTrackerFactory {
  def fromRuleNode(rootNode: RuleNode): RuleTracker
}

case object LiveRuleTrackerFactory extends RuleTrackerFactory {
  override def fromRuleNode(rootNode: RuleNode): NamespaceRuleTracker =
    new NamespaceRuleTracker(rootNode)
}

/**
 * Serves as both tracker and node tracker, so forNodes hands back the same object.
 */
case object NoOpRuleTracker extends RuleTracker with NodeRuleTracker {
  def trackNodeOutput(node: Node, nodeOutput: Any): Unit = ()
  def buildReport(rules: String): Map[String, Any] = Map.empty
  def forNodes(expr: RuleExpression): NodeRuleTracker = this
}

case object NoOpRuleTrackerFactory extends RuleTrackerFactory {
  def fromRuleNode(rootNode: RuleNode): RuleTracker = NoOpRuleTracker
}

/**
 * Rule Tracker for a namespace
 * Contains a rule tracker for each expression in the namespace
 */
class NamespaceRuleTracker(rootNode: RuleNode) extends RuleTracker {

  import com.firebase.core.namespace.rules.tracker.NamespaceRuleTracker._

  /**
   * Expressions that compare equal collapse into one tracker; toMap keeps the last.
   */
  private[this] var expressions: Map[RuleExpression, ExpressionRuleTracker] =
    collectAllRuleExpressions(rootNode)
      .map(ruleExpression => ruleExpression -> new ExpressionRuleTracker(ruleExpression)).toMap

  /**
   * Throws for an expression not found under rootNode when the tracker was built.
   */
  def forNodes(expr: RuleExpression): NodeRuleTracker = expressions(expr)

  def buildReport(rawRules: String): Map[String, Any] =
    Map("rules" -> rawRules, "report" ->
      buildReportFromRuleNode(expressions, rootNode, tabulateLineCounts(rawRules)))

}

object NamespaceRuleTracker {

  /**
   * Collects all RuleExpressions from a RuleNode and returns them in a list
    *
    * @param parentNode The node that is going to be searched
   * @return a list of all RuleExpressions contained in the parentNode
   */
  private def collectAllRuleExpressions(parentNode: RuleNode): List[RuleExpression] = {
    val parentRules = List(
      parentNode.read,
      parentNode.write,
      parentNode.validate
    ).flatten
    // Default rule nodes are searched too, so their expressions get trackers.
    val children: List[RuleNode] = parentNode.children.values.toList ++ parentNode.default.map(_.node)
    val childrenRules = children.flatMap(collectAllRuleExpressions)
    parentRules ++ childrenRules
  }

  /**
   * Build a read/write rule coverage report from a rule node
    *
    * @param expressions A map containing a tracker for every single expression in the namespace
   * @param currentNode The current RuleNode
   * @return A map with the node's children and read/write coverage
   */
  private def buildReportFromRuleNode(expressions: Map[RuleExpression, ExpressionRuleTracker],
                              currentNode: RuleNode,
                              lineCounts: List[Int]): Map[String, Any] = {
    (List(
      currentNode.write.map(rule => ".write" ->
        buildReportFromExpressionNode(expressions, rule, rule.expressionNode, lineCounts)._1),
      currentNode.read.map(rule => ".read" ->
        buildReportFromExpressionNode(expressions, rule, rule.expressionNode, lineCounts)._1),
      currentNode.validate.map(rule => ".validate" ->
        buildReportFromExpressionNode(expressions, rule, rule.expressionNode, lineCounts)._1),
      currentNode.default.map((defaultRule: DefaultRule) => defaultRule.name ->
        buildReportFromRuleNode(expressions, defaultRule.node, lineCounts))
    ).flatten ++ currentNode.children.map {
      // Children are added after .read, .write, .validate and the default entry, so a child key
      // equal to one of those replaces it.
      case (key: String, childNode: RuleNode) => key -> buildReportFromRuleNode(expressions, childNode, lineCounts)
    }).toMap
  }

  /**
   * Build a read/write rule coverage report from an expression node
    *
    * @param expressions A map containing a tracker for every single expression in the namespace
   * @param expression The closest rule expression, with expressionText and location attributes
   * @param currentNode The current starting expression node
   * @return A tuple containing (a map with the expressions coverage, whether or not a rhino error was encountered)
   */
  private def buildReportFromExpressionNode(expressions: Map[RuleExpression, ExpressionRuleTracker],
                                            expression: RuleExpression,
                                            currentNode: Node,
                                            lineCounts: List[Int]): (Map[String, Any], Boolean) = {
    val (children, childRhinoErrors) =
      Node.childrenOf(currentNode).map(childNode =>
        buildReportFromExpressionNode(expressions, expression, childNode, lineCounts)).unzip

    val rhinoErrorEncountered = processRhinoErrors(childRhinoErrors, currentNode)
    val (startLocation, endLocation) = getLocationsForNode(expression, currentNode, rhinoErrorEncountered, lineCounts)

    // The same one-character correction widens the text slice; slice clamps to the string's bounds
    // if that overshoots.
    val text = expression.expressionText.unescapedString.slice(currentNode.span.start,
      currentNode.span.start + currentNode.span.length +
        (if (rhinoErrorEncountered) 1 else 0))
    val values = expressions(expression).buildNodeVisitReport(currentNode)

    (Map(
      "text" -> text,
      "location-start" -> startLocation.toString,
      "location-end" -> endLocation.toString,
      "values" -> values) ++ (if (children.nonEmpty) Map("children" -> children) else Map[String, Any]()),
      rhinoErrorEncountered)
  }

  /**
   * Check if the current node or any of its children have a rhino error
   * @param childRhinoErrors - List of booleans, true if a child has a rhino error
   * @param currentNode - Current node
   * @return boolean - true if the current node, or any of its children have a rhino error
   */
  private def processRhinoErrors(childRhinoErrors: List[Boolean], currentNode: Node): Boolean = {
    val currentNodeHasRhinoError = isBrokenNode(currentNode)
    // The node itself is checked as well as its children.
    val allRhinoErrors = childRhinoErrors :+ currentNodeHasRhinoError
    val rhinoErrorEncountered = allRhinoErrors.exists(_ == true)
    // Errors propagate upward, so two broken literals anywhere in one expression meet at a common
    // ancestor and throw here; at most one is supported per expression.
    if (rhinoErrorEncountered && allRhinoErrors.count(_ == true) > 1) {
      throw new RuleTrackerException("Multiple index parsing errors encountered in rules")
    }
    rhinoErrorEncountered
  }

  /**
   * For a given node in an expression, determine the start and end locations by tracing back to the original file
   * @param expression - The original expression in our AST Tree
   * @param currentNode - The current node who's location we want to find
   * @param rhinoErrorEncountered - Was a rhino error encountered
   * @param lineCounts - A list containing the number of columns for each associated line number
   * @return - A tuple containing the start and end location
   */
  private def getLocationsForNode(expression: RuleExpression,
                                  currentNode: Node,
                                  rhinoErrorEncountered: Boolean,
                                  lineCounts: List[Int]) = {
    // A broken literal is one character short, so the end of it and of every ancestor is pushed
    // out by one.
    val rhinoLengthCorrection = if (rhinoErrorEncountered) 1 else 0
    val startLocation = expression.location
    // All literals other than strings do not contain quotes, so have to be handled differently
    if (currentNode.isInstanceOf[TrueLiteral] && expression.length == 4 ||
      currentNode.isInstanceOf[FalseLiteral] && expression.length == 5 ||
      currentNode.isInstanceOf[NullLiteral] && expression.length == 4) {
      val nodeStart = addToLocation(startLocation, currentNode.span.start, lineCounts)
      val nodeEnd = addToLocation(startLocation,
        currentNode.span.start + currentNode.span.length -1 + rhinoLengthCorrection, lineCounts)
      (nodeStart, nodeEnd)
    } else {
      val nodeStart = addToLocation(startLocation, currentNode.span.start + 1, lineCounts)
      val nodeEnd = addToLocation(startLocation,
        currentNode.span.start + currentNode.span.length + rhinoLengthCorrection, lineCounts)
      (nodeStart, nodeEnd)
    }
  }

  /**
    * Given a start FileLocation from the original source file and a number of characters away from it, return the
    * FileLocation of the node that number of characters away
   */
  def addToLocation(location: FileLocation, lengthAway: Int, lineCounts: List[Int]): FileLocation = {
    val startRow = location.line
    val startColumn = location.column

    // Current line number needs to included, so we drop from the current line number - 1
    val lineCountsAfterCurrent = lineCounts.drop(startRow)
    // Each line subtracts its length plus one for the newline. Example: remaining lines [10, 20],
    // column 3, lengthAway 12 gives acc 15, then 4, then -17 at index 1, so the result is row
    // startRow + 1, column 20 - 17 + 1 = 4.
    val (acc, indexOption) = reduceLeftIndexWhere[Int, Int](lineCountsAfterCurrent, startColumn + lengthAway,
      (acc: Int, cur: Int) => acc - cur - 1, (acc: Int, _: Int) => acc < 0)
    indexOption match {
      case Some(rowsAway) =>
        // The column position has a +1 to make it 1-indexed
        FileLocation(startRow + rowsAway, lineCountsAfterCurrent(rowsAway) + acc + 1)
      // An offset that runs past the last line never drives acc below zero.
      case None =>
        throw new Exception("Parsed subexpression index not contained within rules.")
    }
  }

  /*
   * Combination of a reduceLeft and indexWhere,
   * but also returns the result of the reduceLeft.
   */
  private def reduceLeftIndexWhere[A, B](list: List[A], acc: B, op: (B, A) => B,
                                         test: (B, A) => Boolean, currentIndex: Int = 0): (B, Option[Int]) = {
    // An empty list returns the accumulator unchanged with None, as does a list where the test
    // never passes.
    list.headOption.map(head => {
      val reduceResult = op(acc, head)
      test(reduceResult, head) match {
        case true => (reduceResult, Some(currentIndex))
        case false => reduceLeftIndexWhere(list.tail, reduceResult, op, test, currentIndex + 1)
      }
    }).getOrElse((acc, None))
  }

  /**
   * Check if a node is a literal with a span size off by one due to a truncation inside of square brackets
   * @param node The node will be checked for truncations
   * @return True if node is a truncated literal, false otherwise
   */
  private def isBrokenNode(node: Node): Boolean =
    node match {
      // A span one shorter than the keyword (true and null are 4 long, false is 5) marks the
      // truncated literal.
      case node if node.isInstanceOf[TrueLiteral] => node.span.length == 3
      case node if node.isInstanceOf[NullLiteral] => node.span.length == 3
      case node if node.isInstanceOf[FalseLiteral] => node.span.length == 4
      case _ => false
    }

  /**
    * Given a raw file, returns a list where each element corresponds to the length of each line. This is used in
    * order to map expression offsets back to locations in the original rules file.
    */
  private def tabulateLineCounts(input: String): List[Int] = input.split("\n").toList.map(_.length)
}

/**
 * Rule Tracker for a single rule expression
 * Contains a rule tracker for every node in the expression
 */
object ExpressionRuleTracker {
  /**
   * Collects all nodes in an expression and returns them in a list
    *
    * @param parentNode The node that is going to be searched
   * @return a list of all nodes contained in the parentNode
   */
  private def collectAllExpressionNodes(parentNode: Node): List[Node] = {
    // Pre-order list of the node and all descendants; every node starts with an empty count map.
    List(parentNode) ++ Node.childrenOf(parentNode)
      .flatMap(childNode => collectAllExpressionNodes(childNode))
  }
}

class ExpressionRuleTracker(ruleExpression: RuleExpression) extends NodeRuleTracker {
  import com.firebase.core.namespace.rules.tracker.ExpressionRuleTracker._

  private[this] var nodes: Map[Node, Map[Any, Int]] =
    collectAllExpressionNodes(ruleExpression.expressionNode)
      .map(node => node -> Map.empty[Any, Int]).toMap

  /**
   * Entries come out in the map's iteration order, not visit order.
   */
  def buildNodeVisitReport(node: Node): List[Map[String, Any]] = {
    (for ((key, count) <- nodes(node)) yield Map("value" -> key, "count" -> count)).toList
  }

  def trackNodeOutput(node: Node, nodeOutput: Any): Unit = {
    // Values other than primitives and null are keyed by hash code, so distinct objects with equal
    // hashes share one count.
    val primitiveOrHash = nodeOutput match {
      case (_: String | _: Boolean | _: Byte | _: Short | _: Int | _: Long | _: Float | _: Double | _: Char | null) =>
        nodeOutput
      case _ => "hash@" + nodeOutput.hashCode()
    }
    // Throws for a node not collected from this expression at construction.
    val nodeValues: Map[Any, Int] = nodes(node)
    val toInsert = nodeValues + (primitiveOrHash -> (nodeValues.getOrElse(primitiveOrHash, 0) + 1))
    nodes += node -> toInsert
  }
}
