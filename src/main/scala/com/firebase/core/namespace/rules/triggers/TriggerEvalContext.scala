package com.firebase.core.namespace.rules.triggers

import com.firebase.core.namespace.rules.data.{CurrentData, NamespaceAccess, NewData}
import com.firebase.core.namespace.rules.engine.RulesEngineReadTracker
import com.firebase.util.collections._
import com.firebase.util.collections.path.{ Path, PathPattern, PathPatternComponent, PathPatternLiteral, PathPatternVariable, PathPatternWildcard }
import com.firebase.util.data.{ ReadContext, RequestContext, SnapshotNullNode, SparseSnapshotTree }
import com.firebase.util.logging.Logging
import com.firebase.util.result.SideEffect
import com.firebase.util.triggers.{EventType, FunctionAuth, FunctionPayload, FunctionRequestInfo, TriggerDefinition}

import scala.collection.mutable.ListBuffer
import scala.language.existentials

object TriggerEvalContext extends Logging {
  /**
   * In milliseconds, compared against the System.currentTimeMillis difference.
   */
  private[this] final val LONG_EVAL_THRESHOLD = 500

  /**
    * Traverse the contexts for an operation. The write is represented by a CurrentData containing the final expected value and a
    * SparseSnapshotTree representing the corresponding WriteTree.
    */
  private def contextsForOperation[E](pattern: PathPattern,
                                      eventType: EventType,
                                      data: CurrentData,
                                      toWrite: SparseSnapshotTree,
                                      requestInfo: RequestContext)
                                     (onContext: TriggerEvalContext => SideEffect[E])
                                     (implicit rctx: ReadContext): SideEffect[E] = {
    // Kick off the traversal at the root, with no patterns matched so far.
    TriggerEvalContext(Nil, eventType, pattern, data, toWrite, Map(), requestInfo).contextsForOperation(onContext)
  }

  /**
    * Produce a list of FunctionPayloads corresponding to each leaf write affected by the given write.
    * 'auth' is the auth object from the security engine. The write will be performed
    * at the given path, and will be of the given type with the corresponding data.
    *
    * This function assumes that the write has already been checked for write permission and schema compliance.
    */
  def payloadsForOperation(trigger: TriggerDefinition,
                           auth: FunctionAuth,
                           namespaceAccess: NamespaceAccess,
                           namespace: String,
                           path: Path,
                           writeData: SparseSnapshotTree,
                           projectNumber: String,
                           requestContext: RequestContext)
                          (implicit rctx: ReadContext): List[FunctionPayload] = {
    val listBuffer = new ListBuffer[FunctionPayload]()
    // The traversal starts at the root with an empty path, so the write tree is re-rooted there
    // first.
    payloadsForOperationWithCallback(trigger, auth, namespaceAccess, namespace, writeData.pushDown(path), projectNumber, requestContext, { (fp: FunctionPayload) =>
      listBuffer.append(fp)
      SideEffect.SUCCESS
    })
    listBuffer.result()
  }

  def payloadsForOperationWithCallback[E](trigger: TriggerDefinition,
                                          auth: FunctionAuth,
                                          namespaceAccess: NamespaceAccess,
                                          namespace: String,
                                          toWrite: SparseSnapshotTree,
                                          projectNumber: String,
                                          requestContext: RequestContext,
                                          onPayload: FunctionPayload => SideEffect[E])
                                         (implicit rctx: ReadContext): SideEffect[E] = {
    val readTracker = new RulesEngineReadTracker
    // A fresh tracker per call. backwardsPath Nil with no parent roots the current data at the
    // namespace root.
    val currentData = new CurrentData(backwardsPath = Nil, nsAccess = namespaceAccess, readTracker = readTracker, parent = None)

    // The timing covers the whole traversal, including onPayload callbacks.
    val startTime = System.currentTimeMillis
    val result = contextsForOperation(trigger.pattern, trigger.eventType, currentData, toWrite, requestContext) { context =>
      val data = namespaceAccess.readData(context.path)
      val change = NewData.relativeChangeAtPath(requestContext, namespaceAccess, toWrite, context.path)

      // A second filter on the actual change at the path. Locations with no change never yield a
      // payload.
      if (change.nonEmpty && trigger.eventType.matchChange(data.isEmpty, change.isNullNode)) {
        val payload = trigger.payloadForContext(namespace, context.path, context.params, auth, data, change, projectNumber, FunctionRequestInfo(requestContext))
        onPayload(payload)
      } else {
        SideEffect.SUCCESS
      }
    }
    val totalTime = System.currentTimeMillis - startTime
    // Just print a message if the trigger evaluation exceeds this threshold
    if (totalTime > LONG_EVAL_THRESHOLD) {
      info(s"Long trigger evaluation. Total time: $totalTime. Trigger definition: $trigger")
    }

    result
  }
}

/**
 * One step of the traversal. path holds the segments consumed so far, pattern holds the ones still
 * to match, and params holds the variable bindings collected along the way.
 */
private[triggers] case class TriggerEvalContext(path: Path,
                                                eventType: EventType,
                                                pattern: PathPattern,
                                                data: CurrentData,
                                                toWrite: SparseSnapshotTree,
                                                params: Map[String, String],
                                                requestInfo: RequestContext) {
  private def child(name: String): TriggerEvalContext = {
    // pattern is never empty here; both callers sit in branches where headOption was Some. Only a
    // variable captures the segment. For example, pattern users/$uid descending into "abc" adds
    // "uid" -> "abc".
    val newParams = this.pattern.head match {
      case _: PathPatternLiteral => params
      case PathPatternVariable(key) => this.params + (key -> name)
      case _: PathPatternWildcard => params
    }

    TriggerEvalContext(
      path = path :+ name,
      eventType = eventType,
      pattern = pattern.tail,
      data = data.immediateChild(name),
      toWrite = this.toWrite.getSparseTreeChild(name).getOrElse(SparseSnapshotTree(SnapshotNullNode)),
      params = newParams,
      requestInfo = requestInfo
    )
  }

  /**
    * Runs the function provided on all matching trigger contexts inside the current one. This will find all triggers that match this write.
    */
  def contextsForOperation[E](onContext: TriggerEvalContext => SideEffect[E])
                             (implicit rctx: ReadContext): SideEffect[E] = {
    pattern.headOption match {
      case None =>
        // This is an actual write location-- check event type
        if (eventType.matchChange(wasEmpty = data.calcValue == null, toDelete = toWrite.isNullNode, couldBeCascadedDelete = true)) {
          onContext(this)
        } else {
          SideEffect.SUCCESS
        }

      case Some(PathPatternLiteral(pathComponent)) =>
        // A literal segment the write never touches can't produce a trigger below it, so traversal
        // stops here.
        if (toWrite.childIsDefined(pathComponent)) {
          // Keep looking deeper to execute the operations and functions at the deepest levels possible
          child(pathComponent).contextsForOperation(onContext)
        } else {
          // new data is not affected at all, continue
          SideEffect.SUCCESS
        }

      // Literals are matched first, so this branch only sees the remaining components, which
      // select children by matchPath.
      case Some(component: PathPatternComponent) =>
        // This is a variable component ($ or $var)

        val children: Iterable[String] = toWrite.value match {
          case Left(snapshot) =>
            if (eventType.matchChange(wasEmpty = false, toDelete = true)) {
              // This is an accumulation of keys into a null node aka a recursive delete
              val deletedKeys = data.nsAccess.childrenBesides(path, Set.empty)
              snapshot.keySet ++ deletedKeys
            } else {
              // These are collective writeTree writes, which don't need the current children
              snapshot.keySet
            }
          case Right(childMap) =>
            // Get list of all possible children (the ones deleted are included in children())
            childMap.keys
        }

        children.foreachWhile((childName) => {
          if (component.matchPath(childName)) {
            child(childName).contextsForOperation(onContext)
          } else {
            SideEffect.SUCCESS
          }
        })
    }
  }
}
