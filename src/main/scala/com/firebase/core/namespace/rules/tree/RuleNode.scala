/*
 * Holds a tree of security rules, where each node has optional read, write and validate
 * expressions, named children and a wildcard default child that binds a variable name. allowRead
 * and allowWrite walk a path down from a node, narrowing the RuleContext at each step and
 * preferring a named child over the default. Read succeeds at the first node whose .read is true.
 * Write carries a granted flag downward, requires .validate to pass along the path, and then
 * validates the new data below the target. validateRule checks expressions without evaluating
 * them, and indexTree gathers index sets into a tree keyed the same way.
 */
package com.firebase.core.namespace.rules.tree

import com.firebase.core.namespace.rules.util._
import com.firebase.util.collections.path.Path
import com.firebase.util.collections.path.Priority
import com.firebase.util.collections.path.PriorityPath
import com.firebase.util.collections.tree.Tree
import com.firebase.util.data.IndexSet

import scala.collection.mutable.{HashMap => MutableHashMap}
import RuleNode._
import com.firebase.util.logging.Logging

sealed trait RuleType
/**
 * Validate behaves as AND: allowWrite rejects when any node's .validate on the path or in the new
 * data fails.
 */
sealed trait AndRule extends RuleType
/**
 * Read and write behave as OR: one true expression on any ancestor grants access for everything
 * below it.
 */
sealed trait OrRule extends RuleType

case object ReadRule extends OrRule
case object ValidateRule extends RuleType with AndRule
case object WriteRule extends OrRule

object RuleNode {
  val BooleanType = new SingleType("boolean", classOf[Boolean])
}

case class RuleNode(location: FileLocation,
                    read: Option[RuleExpression] = None,
                    write: Option[RuleExpression] = None,
                    validate: Option[RuleExpression] = None,
                    children: MutableHashMap[String, RuleNode],
                    default: Option[DefaultRule] = None,
                    indexSet: Option[IndexSet] = None) extends Logging {
  /**
   * The default subtree is stored under INDEX_WILDCARD before named children are set, and this
   * node's own indexSet goes at the empty path, the root of the result.
   */
  def indexTree: Tree[IndexSet] = {
    val initial = default match {
      case Some(rule) => Tree.empty[IndexSet].setTree(List(IndexTree.INDEX_WILDCARD), rule.node.indexTree)
      case None => Tree.empty[IndexSet]
    }
    val childTrees = children.foldLeft(initial) { case (accum, (child, childNode)) =>
      accum.setTree(List(child), childNode.indexTree)
    }
    indexSet match {
      case Some(indexes) => childTrees.set(Nil, indexes)
      case None => childTrees
    }
  }

  /**
   * Read expressions are checked in a read-only context from makeRead. Children are visited in
   * source line and column order so recorded errors follow file order. The default child sees its
   * variable name as declared.
   */
  def validateRule(context: ValidationContext, errors: ErrorRecorder) {
    read.foreach(_.validate(context.makeRead(), errors, BooleanType))
    write.foreach(_.validate(context, errors, BooleanType))
    validate.foreach(_.validate(context, errors, BooleanType))
    // filter out the priority child when validating child nodes
    val filteredChildMap = children.filter {
      case (childName: String, _) => !childName.equals(Priority)
    }
    val sortedChildren: Array[RuleNode] = filteredChildMap.values.toArray.sortBy {
      child => (child.location.line, child.location.column)
    }
    for (child <- sortedChildren) {
      child.validateRule(context, errors)
    }
    default.foreach { defaultRule =>
      defaultRule.node.validateRule(context.addVariable(defaultRule.name), errors)
    }
  }

  /**
   * Example: for path a/b, with no true .read here, no child "a" and a default named $x, the walk
   * continues in the default node with $x bound to "a".
   */
  def allowRead(path: Path, context: RuleContext, errors: ErrorRecorder): Boolean = {
    if (evaluateReadExpression(context, errors)) {
      // If we have a .read rule and it evaluates to true, then allow the read.
      true
    } else if (path.isEmpty) {
      // If no .read rule granted access and we're out of path, then disallow the read.
      context.static.debugTarget.logReachedEndOfPath(ReadRule)
      false
    } else {
      // If no .read rule granted access, and we still have a path to walk, keep checking down the tree.
      val childName = path.head
      children.get(childName) match {
        case Some(childNode) =>
          childNode.allowRead(path.tail, context.child(childName), errors)
        case None =>
          default match {
            case Some(defaultRule) =>
              val newVariable = Variable(defaultRule.name, childName)
              defaultRule.node.allowRead(path.tail, context.child(childName, newVariable), errors)
            case None =>
              context.static.debugTarget.logNoRulesOnPath(ReadRule, context.path :+ childName)
              false
          }
      }
    }
  }

  def allowWrite(path: Path, context: RuleContext, errors: ErrorRecorder, writeAlreadyAllowed: Boolean = false): Boolean = {
    // Once an ancestor grants write, the || short-circuits, so deeper .write expressions are never
    // evaluated.
    val writeAllowed = writeAlreadyAllowed || evaluateWriteExpression(context, errors)

    // This node's .validate must pass before descending. If no rule node matches the child, the
    // result is just the accumulated grant, and nothing below is validated.
    def validateChildAndWalkPath(childName: String): Boolean = {
      evaluateValidateExpression(context, errors) match {
        case false =>
          context.static.debugTarget.logValidationFailed()
          false
        case true =>
          children.get(childName) match {
            case Some(childNode) =>
              childNode.allowWrite(path.tail, context.child(childName), errors, writeAllowed)
            case None =>
              default match {
                case Some(defaultRule) =>
                  val newVariable = Variable(defaultRule.name, childName)
                  defaultRule.node.allowWrite(path.tail, context.child(childName, newVariable), errors, writeAllowed)
                case None =>
                  if (!writeAllowed) {
                    context.static.debugTarget.logNoRulesOnPath(WriteRule, context.path :+ childName)
                  }
                  writeAllowed
              }
          }
      }
    }

    // Ending on the priority child counts as reaching the target, so a priority write is validated
    // from this node.
    if (path == Nil || path == PriorityPath) {
      if (writeAllowed) {
        val isValid = validateWriteRecursive(context, errors)
        if (!isValid) {
          context.static.debugTarget.logValidationFailed()
        }
        return isValid
      } else {
        context.static.debugTarget.logReachedEndOfPath(WriteRule)
      }
      return false
    } else {
      // The path is non-empty here, so this pattern only takes its head.
      val childName :: _ = path
      return validateChildAndWalkPath(childName)
    }
  }

  /**
   * True only for a bare leaf whose read and write are both always true. defaultReadRule and
   * defaultWriteRule expose those expressions only in that case.
   */
  def isDefault: Boolean = read.exists(_.isAlwaysTrue) && write.exists(_.isAlwaysTrue) && validate.isEmpty && children.isEmpty && default.isEmpty

  def defaultReadRule: Option[RuleExpression] = if (isDefault) read else None

  def defaultWriteRule: Option[RuleExpression] = if (isDefault) write else None

  /**
   * Only children present in the new data are checked. A node with no children and no default
   * accepts after its own .validate, and a child with no matching rule and no default passes.
   */
  private def validateWriteRecursive(context: RuleContext, errors: ErrorRecorder): Boolean = {
    if (!evaluateValidateExpression(context, errors)) {
      false
    } else if (children.isEmpty && default.isEmpty) {
      true
    } else {
      context.newData.childrenWithNewData.forall { childName =>
        children.get(childName) match {
          case Some(childNode) =>
            childNode.validateWriteRecursive(context.child(childName), errors)
          case None =>
            default match {
              case Some(defaultRule) =>
                val newVariable = Variable(defaultRule.name, childName)
                defaultRule.node.validateWriteRecursive(context.child(childName, newVariable), errors)
              case None => true
            }
        }
      }
    }
  }

  private def evaluateReadExpression(context: RuleContext, errors: ErrorRecorder): Boolean = {
    // The root's read tracker is reset before every read evaluation, including each node visited
    // during one allowRead walk.
    context.root.resetReadTracker()
    context.static.debugTarget.logRuleExecution(ReadRule, context.path, read) {
      read match {
        case Some(readRule) => readRule.evaluate(context, errors)
        case None => false
      }
    }
  }

  /**
   * A missing .write yields false, so write access can then come only from an ancestor's grant.
   */
  private def evaluateWriteExpression(context: RuleContext, errors: ErrorRecorder): Boolean = {
    context.static.debugTarget.logRuleExecution(WriteRule, context.path, write) {
      write match {
        case Some(writeRule) => writeRule.evaluate(context, errors)
        case None => false
      }
    }
  }

  private def evaluateValidateExpression(context: RuleContext, errors: ErrorRecorder): Boolean = {
    validate match {
      case Some(validateRule) =>
        if (context.newData.value == null) {
          // Validate rules are not run when the new data is null
          context.static.debugTarget.logValidationSkipped(validateRule, context.path)
          true
        } else {
          context.static.debugTarget.logRuleExecution(ValidateRule, context.path, validate) {
            validateRule.evaluate(context, errors)
          }
        }
      // A node with no .validate never blocks a write.
      case None => true
    }
  }
}

/**
 * Wildcard child: name is the variable bound to the actual child key when a path step matches no
 * named child.
 */
case class DefaultRule(name: String, node: RuleNode)
