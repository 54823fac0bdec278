/*
 * Provides the event hooks a rules evaluator reports through while deciding whether a read or
 * write is allowed, along with three implementations of them. RulesDebugTarget declares the
 * events. FreeFormTextDebugTarget turns each event into tab-indented text and passes it to an
 * abstract logDebugMessage. TextDebugTarget keeps those messages in a buffer in the order they
 * were logged. NoOpDebugTarget discards every event but still runs wrapped rules. Each rule
 * evaluation is passed to logRuleExecution, and every implementation here returns the evaluation's
 * own Boolean, so the choice of target never changes an outcome.
 */
package com.firebase.core.namespace.rules.engine

import com.firebase.core.namespace.rules.tree._
import com.firebase.core.namespace.rules.util.RulesEvaluationException
import com.firebase.util.collections.path.Path
import com.firebase.util.data.SparseSnapshotTree

trait RulesDebugTarget {
  /**
   * The by-name fn is the rule evaluation itself, so an implementation must run it and return its
   * value to keep the decision intact.
   */
  def logRuleExecution(ruleType: RuleType, path: Path, rule: Option[RuleExpression])
                      (fn: => Boolean): Boolean

  /**
   * authString is by-name, so a target that ignores it never builds the string.
   */
  def logReadAttempt(path: Path, authString: => String)

  def logReadResult(succeeded: Boolean)

  def logDefaultReadResult(expr: RuleExpression)

  def logWriteAttempt(path: Path, writeData: SparseSnapshotTree, authString: => String)

  def logWriteResult(succeeded: Boolean)

  def logDefaultWriteResult(expr: RuleExpression)

  def logValidationFailed()

  def logValidationSkipped(expression: RuleExpression, path: Path)

  def logReachedEndOfPath(orRule: OrRule)

  def logNoRulesOnPath(orRule: OrRule, path: Path)

  def logException(err: RulesEvaluationException)

  // Admin debug messages

  def logForgeReadAtRootDenied()

  def logAdminReadAllowed()

  def logAdminReadOnlyAllowed()

  def logAdminReadOnlyWriteDenied()

  def logAdminWriteAllowed()

  def logAdminWriteOnlyAllowed()

  def logAdminWriteOnlyReadDenied()
}

/**
 * The self-type lets this trait be mixed only into a RulesDebugTarget. It implements every hook,
 * but a concrete class still has to supply logDebugMessage.
 */
trait FreeFormTextDebugTarget { this: RulesDebugTarget =>

  protected def logDebugMessage(message: String)

  /**
   * Read expressions get no label, so they print as path, colon, space, then the quoted text.
   */
  private def ruleTypeStringForExpression(ruleType: RuleType): String = {
    ruleType match {
      case WriteRule    => ".write:"
      case ValidateRule => ".validate:"
      case ReadRule     => ""
    }
  }

  private def ruleTypeStringForOrRule(ruleType: OrRule): String = {
    ruleType match {
      case WriteRule => ".write"
      case ReadRule  => ".read"
    }
  }

  /**
   * For path users/x, WriteRule and an expression whose text is auth != null, this yields a tab,
   * then /users/x:.write: and the escaped text in double quotes. With None it yields only the tab
   * and path, and an empty path gives just a tab and a slash.
   */
  private def debugExpressionText(ruleType: RuleType, optExpr: Option[RuleExpression], path: Path): String = {
    val pathPart = "\t/" + path.mkString("/")
    val exprPart = ruleTypeStringForExpression(ruleType)

    optExpr match {
      case Some(expr) =>
        s"""$pathPart:$exprPart "${expr.expressionText.escapedString}""""
      case None       =>
        pathPart
    }
  }

  def logRuleExecution(ruleType: RuleType,
                       path: Path,
                       rule: Option[RuleExpression])
                      (fn: => Boolean): Boolean = {
    // The path line is logged before fn runs, so any messages logged during the evaluation come
    // after it.
    logDebugMessage(debugExpressionText(ruleType, rule, path))
    val result = fn

    // Only report the outcome when there was an expression to evaluate
    rule.foreach { _ =>
      logDebugMessage("\t\t=> " + result.toString)
    }

    result
  }

  def logValidationSkipped(expression: RuleExpression, path: Path) {
    logDebugMessage(debugExpressionText(ValidateRule, Some(expression), path))
    logDebugMessage("\t\t=> [skipped; newData is empty]")
  }

  def logReadAttempt(path: Path, authString: => String) {
    logDebugMessage(s"Attempt to read /${path.mkString("/")} $authString")
  }

  def logReadResult(succeeded: Boolean) {
    // The leading newline on the allowed case sets it off from the preceding rule trace by a blank
    // line when the log is joined.
    val resultString = if (succeeded) {
      "\nRead was allowed."
    } else {
      "Read was denied."
    }

    logDebugMessage(resultString)
  }

  def logDefaultReadResult(expr: RuleExpression) {
    logDebugMessage("Default rules.  Read allowed.")
  }

  def logWriteAttempt(path: Path, writeData: SparseSnapshotTree, authString: => String) {
    logDebugMessage(s"Attempt to write to /${path.mkString("/")} $authString")
  }

  def logWriteResult(succeeded: Boolean) {
    val resultString = if (succeeded) {
      "\nWrite was allowed."
    } else {
      "Write was denied."
    }

    logDebugMessage(resultString)
  }

  def logDefaultWriteResult(expr: RuleExpression) {
    logDebugMessage("Default rules.  Write allowed.")
  }

  def logValidationFailed() {
    logDebugMessage("\nValidation failed.")
  }

  def logReachedEndOfPath(orRule: OrRule) {
    val ruleString = ruleTypeStringForOrRule(orRule)
    // ruleString is .write or .read, giving for example "No .read rule allowed the operation."
    logDebugMessage(s"\nNo $ruleString rule allowed the operation.")
  }

  def logNoRulesOnPath(orRule: OrRule, path: Path) {
    val rulesString = ruleTypeStringForOrRule(orRule)

    // The path line and the final verdict go out as a single message with embedded newlines, so
    // TextDebugTarget.messages holds them as one entry.
    logDebugMessage(s"\t/${path.mkString("/")}:<no rules>\n\nNo $rulesString rule allowed the operation.")
  }

  def logException(err: RulesEvaluationException) {
    logDebugMessage(err.toErrorString)
  }

  // Admin debug messages

  override def logForgeReadAtRootDenied(): Unit = {
    logDebugMessage("\nRead from Forge disallowed at root")
  }

  override def logAdminReadAllowed(): Unit = {
    logDebugMessage("\nAdmin has unlimited access.  Read allowed.")
  }

  override def logAdminReadOnlyAllowed(): Unit = {
    logDebugMessage("\nAdmin has read-only access.  Read allowed.")
  }

  override def logAdminReadOnlyWriteDenied(): Unit = {
    logDebugMessage("\nAdmin has read-only access.  Write was denied.")
  }

  override def logAdminWriteAllowed(): Unit = {
    logDebugMessage("\nAdmin has unlimited access.  Write allowed.")
  }

  override def logAdminWriteOnlyAllowed(): Unit = {
    logDebugMessage("\nAdmin has write-only access.  Write allowed.")
  }

  override def logAdminWriteOnlyReadDenied(): Unit = {
    logDebugMessage("\nAdmin has write-only access.  Read was denied.")
  }
}

object NoOpDebugTarget extends RulesDebugTarget {
  override def logRuleExecution(ruleType: RuleType, path: Path, rule: Option[RuleExpression])
                               (fn: => Boolean): Boolean = {
    // fn is still evaluated so that callers get the real rule result even with logging disabled.
    fn
  }

  override def logReadResult(succeeded: Boolean) {}

  override def logDefaultReadResult(expr: RuleExpression) {}

  override def logWriteResult(succeeded: Boolean) {}

  override def logDefaultWriteResult(expr: RuleExpression) {}

  override def logValidationFailed() {}

  override def logValidationSkipped(expression: RuleExpression, path: Path) {}

  override def logReachedEndOfPath(orRule: OrRule) {}

  override def logNoRulesOnPath(orRule: OrRule, path: Path) {}

  override def logException(err: RulesEvaluationException) {}

  override def logReadAttempt(path: Path, authString: => String) {}

  override def logWriteAttempt(path: Path, writeData: SparseSnapshotTree, authString: => String) {}

  // Admin debug messages

  override def logForgeReadAtRootDenied(): Unit = {}

  override def logAdminReadAllowed(): Unit = {}

  override def logAdminReadOnlyAllowed(): Unit = {}

  override def logAdminReadOnlyWriteDenied(): Unit = {}

  override def logAdminWriteAllowed(): Unit = {}

  override def logAdminWriteOnlyAllowed(): Unit = {}

  override def logAdminWriteOnlyReadDenied(): Unit = {}


}

class TextDebugTarget extends RulesDebugTarget with FreeFormTextDebugTarget with Serializable {
  /**
   * Messages are appended in call order and never removed.
   */
  private[this] val data = new collection.mutable.ListBuffer[String]

  def nonEmpty: Boolean = data.nonEmpty

  override def logDebugMessage(message: String) {
    data += message
  }

  /**
   * Messages are joined with newlines, so any message that starts with a newline produces a blank
   * line in the output.
   */
  def getLog: String = data.mkString("\n")

  /**
   * Returns an immutable List of the messages in the order they were logged, one entry per
   * logDebugMessage call.
   */
  def messages: List[String] = data.toList
}
