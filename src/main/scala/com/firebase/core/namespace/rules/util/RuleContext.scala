/*
 * Holds the state used to evaluate rules for one request. create packs the fixed per-request
 * values into a StaticContext and starts a RuleContext at the root. child then moves the current
 * and new data down one level together, optionally binding a variable. forExpression narrows a
 * context to one expression, swapping in a tracker scoped to that expression's nodes.
 */
package com.firebase.core.namespace.rules.util

import com.firebase.core.namespace.rules.data.{CurrentData, NewData}
import com.firebase.core.namespace.rules.engine.RulesDebugTarget
import com.firebase.core.namespace.rules.tracker.{NodeRuleTracker, RuleTracker}
import com.firebase.core.namespace.rules.tree.RuleExpression
import com.firebase.util.data.{Query, RequestContext}

object RuleContext {
  def create(root: CurrentData,
             newData: NewData,
             auth: Any,
             debugTarget: RulesDebugTarget,
             variables: List[Variable],
             requestContext: RequestContext,
             query: Option[Query[_]],
             ruleTracker: RuleTracker) : RuleContext = {
    // The request timestamp supplies now, so every rule in one request sees the same time.
    val now: Double = requestContext.timestampMs
    val static = StaticContext(root, JSONData.wrap(auth), now, debugTarget, query)
    // Evaluation starts with data set to root itself.
    RuleContext(static, root, newData, variables, ruleTracker)
  }
}

private[rules] case class RuleContext(static: StaticContext,
                                      data: CurrentData,
                                      newData: NewData,
                                      variables: List[Variable],
                                      ruleTracker: RuleTracker) {

  def root = static.root
  def auth = static.auth
  def now = static.now
  def query = static.query

  def path = data.path

  def child(name: String): RuleContext = {
    // child descends exactly one level, so "users" passes and "users/abc" fails the assertion.
    assert(!name.contains("/"),
      "EvaluationContext.child() expects raw child names, not paths.")
    val childData = data.immediateChild(name)
    val childNewData = newData.newDataImmediateChild(name)
    // copy keeps static, variables and tracker and moves only the two data views.
    copy(data = childData, newData = childNewData)
  }

  def child(name: String,
            newVariable: Variable): RuleContext = {
    assert(!name.contains("/"),
      "EvaluationContext.child() expects raw child names, not paths.")

    val childData = data.immediateChild(name)
    val childNewData = newData.newDataImmediateChild(name)

    // The new variable becomes the list head, ahead of bindings from outer levels.
    val newVariables = newVariable :: variables
    copy(data = childData,
         newData = childNewData,
         variables = newVariables)
  }

  def forExpression(ruleExpression: RuleExpression): ExpressionContext = {
    ExpressionContext(static,
                      data,
                      newData,
                      variables,
                      ruleTracker.forNodes(ruleExpression))
  }
}

private[rules] case class ExpressionContext(static: StaticContext,
                                            data: CurrentData,
                                            newData: NewData,
                                            variables: List[Variable],
                                            ruleTracker: NodeRuleTracker) {
  def root = static.root
  def auth = static.auth
  def now = static.now
  def query = static.query
  def path = data.path
}

/**
 * These values stay fixed while contexts move down the tree.
 */
case class StaticContext(root: CurrentData,
                         auth: Any,
                         now: Double,
                         debugTarget: RulesDebugTarget,
                         query: Option[Query[_]])
