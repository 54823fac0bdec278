/*
 * Decides whether a read at a path, or a whole write, is allowed by evaluating the rule tree
 * against current data, any new data and the caller's auth data. Each method first checks for a
 * default rule on the tree and, if one exists, allows at once without walking any path rules.
 * Otherwise it builds a root RuleContext, asks the rule tree to evaluate it, and collects runtime
 * errors in a fresh ErrorRecorder that are logged and returned on denial. The one rule tracker
 * made at construction is passed into every context this engine builds.
 */
package com.firebase.core.namespace.rules.engine

import com.firebase.core.namespace.rules.data.{CurrentData, NamespaceAccess, NewData, NoNewData, NoOpReadTracker, ReadTracker}
import com.firebase.core.namespace.rules.tracker.RuleTrackerFactory
import com.firebase.core.namespace.rules.tree.RuleNode
import com.firebase.core.namespace.rules.util._
import com.firebase.util.collections.path.Path
import com.firebase.util.data.{Query, ReadContext, RequestContext, SparseSnapshotTree}
import com.firebase.util.logging.Logging

class RulesEngine(namespaceLogName: String,
                  private[namespace] val namespaceAccess: NamespaceAccess,
                  private[namespace] val rulesTree: RuleNode,
                  ruleTrackerFactory: RuleTrackerFactory) extends Logging {

  /**
   * Built once from the rule tree, so every read and write evaluation on this engine passes the
   * same tracker into its context.
   */
  val ruleTracker = ruleTrackerFactory.fromRuleNode(rulesTree)

  /**
   * A new CurrentData is made for each evaluation and given the caller's tracker, so reads go to
   * whichever tracker that evaluation chose.
   */
  private def currentData(readTracker: ReadTracker)(implicit rctx: ReadContext) =
    new CurrentData(List(), namespaceAccess, readTracker, None)

  def allowRead(path: Path,
                authData: Any,
                debugTarget: RulesDebugTarget,
                requestContext: RequestContext,
                query: Option[Query[_]])
               (implicit rctx: ReadContext): ReadResult = {
    // A default read rule decides the result alone; the allowed result then lists no read paths,
    // because nothing was evaluated.
    rulesTree.defaultReadRule match {
      case Some(readRule) =>
        debugTarget.logDefaultReadResult(readRule)
        ReadAllowed(List())
      case None =>
        // A fresh tracker per call keeps readPaths limited to what this single evaluation
        // recorded.
        val readTracker = new RulesEngineReadTracker
        val root = RuleContext.create(
          currentData(readTracker),
          NoNewData,
          authData,
          debugTarget,
          List(),
          requestContext,
          query,
          ruleTracker)
        val errors = new ErrorRecorder
        val result = rulesTree.allowRead(path, root, errors)
        if (errors.hasErrors) debug(namespaceLogName + ": Runtime error evaluating read rules.\n" + errors.errorString)
        debugTarget.logReadResult(result)
        // On success the recorded paths are returned; on denial the errors are returned and the
        // paths are dropped.
        if (result) ReadAllowed(readTracker.readPaths) else ReadDenied(errors.allErrors)
    }
  }

  def allowWrite(authData: Any,
                 rootedWriteData: SparseSnapshotTree,
                 debugTarget: RulesDebugTarget,
                 requestContext: RequestContext)
                (implicit rctx: ReadContext): WriteResult = {
    rulesTree.defaultWriteRule match {
      case Some(writeRule) =>
        debugTarget.logDefaultWriteResult(writeRule)
        WriteAllowed
      // Empty write data is allowed before any context or NewData is built.
      case None if rootedWriteData.isEmpty =>
        WriteAllowed // Nothing to write.
      case None =>
        val newData = NewData.createLazily(requestContext, namespaceAccess, rootedWriteData)(rctx)
        // Writes pass the no-op tracker, so no read paths come out of write evaluation.
        val root = RuleContext.create(
          currentData(NoOpReadTracker),
          newData,
          authData,
          debugTarget,
          List(),
          requestContext,
          None,
          ruleTracker)
        val errors = new ErrorRecorder
        var writeAllowed = true
        // Every written path is evaluated, even after one has been denied.
        rootedWriteData.foreach { case (subPath, node) =>
          // The flag only ever moves to false, so one denied sub-path denies the whole write.
          if (!rulesTree.allowWrite(subPath, root, errors)) writeAllowed = false
        }

        if (errors.hasErrors) debug(namespaceLogName + ": Runtime error evaluating write rules.\n " + errors.errorString)
        debugTarget.logWriteResult(writeAllowed)
        if (writeAllowed) WriteAllowed else WriteDenied(errors.allErrors)
    }
  }

}
