/*
 * Checks reads and writes against a namespace's security rules, then hands the data access to
 * NamespaceManager and collects the function trigger payloads a write raises. The companion object
 * holds stateless checks: admin access levels decide some requests at once, and the rest go to the
 * rules engine. compareWithFullIdp reruns the rules with an alternate identity provider only to
 * record discrepancies. The NamespaceAccessor trait binds those checks to its credentials,
 * metadata and rules engine, and putData chains precondition, write permission, trigger resolution
 * and the persistence write in one for-comprehension over Result. Two concrete accessors exist:
 * one built per client request from ClientInfo, and one for on-disconnect writes with fixed
 * credentials and no rule debugging.
 */
package com.firebase.core.namespace.access

import com.firebase.core.logs.DataAccessLoggingUtils.{PERMISSION_DATA_GET, PERMISSION_DATA_UPDATE}
import com.firebase.core.metadata.{NamespaceMetadata, VersionedProperty, WriteSizeLimit}
import com.firebase.core.namespace._
import com.firebase.core.namespace.rules.triggers.TriggerEvalContext
import com.firebase.core.namespace.rules.util.{ReadAllowed, ReadDenied, ReadResult, WriteAllowed}
import com.firebase.core.namespace.view.SingleViewSpec
import com.firebase.core.namespace.rules.engine.{NoOpDebugTarget, RulesDebugTarget, RulesEngine}
import com.firebase.core.persistence.data.{KeysValue, QuerySettings}
import com.firebase.core.namespace.NamespaceManager
import com.firebase.core.security.{Credentials, FullAccess, JsonWebToken, ReadOnlyAccess, WriteOnlyAccess}
import com.firebase.core.stats.{EventAuditLog, GlobalStats, NamespaceStats}
import com.firebase.core.util.ClientInfo
import com.firebase.util.collections._
import com.firebase.util.collections.path.Path
import com.firebase.util.data.{Query, _}
import com.firebase.util.logging.Logging
import com.firebase.util.misc.FeatureFlags.{TriggersMaxPayloadSize, TriggersMaxPayloadsPerWrite}
import com.firebase.util.misc.Provider
import com.firebase.util.result
import com.firebase.util.result._
import com.firebase.util.triggers.FunctionPayload
import com.firebase.util.validate.ValidateLimits
import scala.collection.mutable.ListBuffer

object NamespaceAccessor {

  /**
   * Outcome of checking one trigger payload; ValidPayload and TriggersExceedSizeLenient let
   * trigger evaluation continue, while terminal statuses are returned as an Error from the payload
   * callback.
   */
  sealed trait FunctionPayloadValidationStatus

  case object ValidPayload extends FunctionPayloadValidationStatus

  sealed trait TerminalFunctionValidationStatus extends FunctionPayloadValidationStatus

  /**
   * Terminal but not an error: resolveFunctionPayloads turns it into an empty payload list, so the
   * write itself still proceeds.
   */
  case object TriggersExceedCountLenient extends TerminalFunctionValidationStatus

  /**
   * Terminal statuses that also fail the whole write with the OperationFailure they supply.
   */
  sealed trait FunctionValidationError extends TerminalFunctionValidationStatus {
    def terminateEarlyWithError: result.Error[OperationFailure]
  }

  case object TriggersExceedCountStrict extends FunctionValidationError {
    override def terminateEarlyWithError: result.Error[OperationFailure] = Error(TooManyTriggers)
  }

  case object TriggersExceedSizeStrict extends FunctionValidationError {
    override def terminateEarlyWithError: result.Error[OperationFailure] = Error(TriggerPayloadTooLarge)
  }

  /**
   * Not terminal: the oversized payload is dropped and audited as failed, and later payloads are
   * still evaluated.
   */
  case object TriggersExceedSizeLenient extends FunctionPayloadValidationStatus

  /**
   * Decides a read in a fixed order: forge root check, then admin access level, then the rules
   * engine; the outcome is also recorded on requestContext.
   */
  def canRead(
               stats: NamespaceStats,
               credentials: Credentials,
               path: Path,
               requestContext: RequestContext,
               query: Option[Query[_]],
               rulesDebugTarget: RulesDebugTarget,
               forgeDataEnabled: Boolean,
               rulesEngine: RulesEngine,
               isForge: Boolean)
             (implicit rctx: ReadContext): ReadResult = stats.timeRulesCanReadOperation {
    // Only credentials flagged for debugging log to the real debug target; all others use
    // NoOpDebugTarget so the rule checks below can log unconditionally.
    val debugTarget = if (credentials.debug) {
      rulesDebugTarget.logReadAttempt(path, credentials.authString)
      rulesDebugTarget
    } else {
      NoOpDebugTarget
    }
    // A root-path read on a forge request is denied before admin access is even looked at, unless
    // forge data is enabled.
    val result = if (path.isEmpty && !forgeDataEnabled && isForge) {
      debugTarget.logForgeReadAtRootDenied()
      ReadDenied(Nil)
    } else credentials.adminAccess match {
      case Some(WriteOnlyAccess(_)) =>
        debugTarget.logAdminWriteOnlyReadDenied()
        ReadDenied(Nil)
      case Some(FullAccess(false)) =>
        debugTarget.logAdminReadAllowed()
        ReadAllowed(Nil)
      case Some(ReadOnlyAccess(false)) =>
        debugTarget.logAdminReadOnlyAllowed()
        ReadAllowed(Nil)
      case Some(FullAccess(true)) | Some(ReadOnlyAccess(true)) | None =>
        val result = compareWithFullIdp(credentials.data, stats) { authData =>
          rulesEngine.allowRead(path, authData, debugTarget, requestContext, query)
        }
        stats.logRulesReadResult(result, credentials.rulesetLabel)
        result
    }
    // Recorded for every branch, including the forge root denial, using isSuccess of the
    // ReadResult.
    requestContext.addRuleResult(new RuleResult(path, PERMISSION_DATA_GET, result.isSuccess))
    result
  }

  /**
   * Write counterpart of canRead, returning a plain Boolean; read-only admin access is denied
   * whatever its flag.
   */
  def canWrite(
               stats: NamespaceStats,
               credentials: Credentials,
               data: WriteData,
               requestContext: RequestContext,
               rulesDebugTarget: RulesDebugTarget,
               rulesEngine: RulesEngine)
             (implicit rctx: ReadContext): Boolean = stats.timeRulesCanWriteOperation(requestContext.isPrefetch) {
    val debugTarget = if (credentials.debug) {
      rulesDebugTarget.logWriteAttempt(data.path, data.leaf, credentials.authString)
      rulesDebugTarget
    } else {
      NoOpDebugTarget
    }
    val writeResult = credentials.adminAccess match {
      case Some(ReadOnlyAccess(_)) =>
        debugTarget.logAdminReadOnlyWriteDenied()
        false
      case Some(FullAccess(false)) =>
        debugTarget.logAdminWriteAllowed()
        true
      case Some(WriteOnlyAccess(false)) =>
        debugTarget.logAdminWriteOnlyAllowed()
        true
      case Some(FullAccess(true)) | Some(WriteOnlyAccess(true)) | None =>
        // Rules see only the sparse tree of the write, not the full resulting data.
        val result = compareWithFullIdp(credentials.data, stats) { authData =>
          rulesEngine.allowWrite(authData, data.sparse, debugTarget, requestContext)
        }
        stats.logRulesWriteResult(result, credentials.rulesetLabel)
        result.isSuccess
    }
    requestContext.addRuleResult(new RuleResult(data.path, PERMISSION_DATA_UPDATE, writeResult))
    writeResult
  }

  // Re-evaluates with the token's alternate identity provider and records whether the outcome differs
  private def compareWithFullIdp[T](authData: Any, stats: NamespaceStats)(execute: Any => T): T = {
    // The first evaluation is the one returned; the alternate-provider run below only feeds
    // statistics.
    val output = execute(authData)
    (authData match {
      // Auth data that is not a map, or lacks a "token" map or "provider" string, gets no second
      // run.
      case map: Map[String, Any] @unchecked => Some(map)
      case _ => None
    }) flatMap { data =>
      data.readMap("token") flatMap { token =>
        data.readString("provider") map { currentIdp =>
          val alternateIdp = JsonWebToken.legacyIdpOrElseTokenIdp(token)
          (currentIdp, alternateIdp)
        } withFilter { case (currentIdp, alternateIdp) => currentIdp != alternateIdp } map { case (currentIdp, alternateIdp) =>
          val experimentalAttempt = execute(data + ("provider" -> alternateIdp))
          // ReadAllowed and WriteAllowed count as permitted, anything else as not, so both read
          // and write results compare.
          def isPermitted(t: T): Boolean = t match {
            case ReadAllowed(_) => true
            case WriteAllowed => true
            case _ => false
          }
          // Called with true only when the outcomes differ, e.g. ReadAllowed under the current
          // provider but ReadDenied under the alternate one.
          stats.rulesIdpDiscrepancy(isPermitted(experimentalAttempt) != isPermitted(output), alternateIdp)
        }
      }
    }
    output
  }
}

/**
 * Subclasses supply the manager, credentials, debug target and metadata; every check here reads
 * them at call time.
 */
trait NamespaceAccessor extends Logging {

  import NamespaceAccessor._

  private[namespace] def namespaceManager: NamespaceManager

  /**
   * Looked up on each call from the ruleset label of the current credentials.
   */
  final protected def rulesEngine: RulesEngine = namespaceManager.rulesEngine(currentCredentials.rulesetLabel)

  private[namespace] def currentCredentials: Credentials

  private[namespace] def rulesDebugTarget: RulesDebugTarget

  protected def metadata: Provider[NamespaceMetadata]

  def stats = namespaceManager.stats

  def isForge: Boolean

  def currentRestMetadata: Option[RestMetadata]

  def isExport: Boolean

  def clientInfo: Option[ClientInfo]

  /**
   * Forge requests that are not exports always get the forge settings; otherwise a default query
   * on a single-view listen, tagged or not, gets the full-read settings.
   */
  def querySettings(listenSpec: ListenSpec): QuerySettings = {
    if (isForge && !isExport) {
      namespaceManager.defaultQuerySettingsForge
    } else {
      listenSpec match {
        case TaggedListen(_, SingleViewSpec(_, query)) if query.isDefault => namespaceManager.defaultQuerySettingsFullRead
        case UnTaggedListen(SingleViewSpec(_, query)) if query.isDefault => namespaceManager.defaultQuerySettingsFullRead
        case _ => namespaceManager.defaultQuerySettings
      }
    }
  }

  def querySettings: QuerySettings = {
    if (isForge && !isExport) {
      namespaceManager.defaultQuerySettingsForge
    } else {
      namespaceManager.defaultQuerySettings
    }
  }

  // Settings for getData calls that come without a query.
  def fullReadSettings: QuerySettings = {
    // Uses the same forge rule as querySettings.
    if (isForge && !isExport) {
      namespaceManager.defaultQuerySettingsForge
    } else {
      namespaceManager.defaultQuerySettingsFullRead
    }
  }

  /**
   * Checks read permission and path limits first, then requires the index, then reads with or
   * without the query.
   */
  private[namespace] def getData(path: Path, index: IndexDefinition[_], query: Option[Query[_]], requestContext: RequestContext)
                        (implicit rctx: ReadContext): Result[OperationFailure, DataSnapshotNode] = {
    for {
      dependentDataPaths <- verifyCanRead(path, requestContext, query)
      _ <- namespaceManager.requireIndex(path, index)
      data <- query match {
        case Some(q) =>
          val settings = q.timeout match {
            // A query timeout replaces only the abort threshold, e.g. a 5 second timeout gives
            // abortQueryThresholdMs 5000.
            case Some(timeout) => querySettings.copy(abortQueryThresholdMs = timeout.toMillis)
            case None          => querySettings
          }
          namespaceManager.getData(path, q, settings)
        case None =>
          namespaceManager.getData(path, fullReadSettings)
      }
    } yield data
  }

  /**
   * The read check gets no query, and the settings come from the parameterless querySettings.
   */
  private[namespace] def getKeys(path: Path, query: KeysQuery, requestContext: RequestContext)
                        (implicit rctx: ReadContext): Result[OperationFailure, KeysValue] = {
    for {
      dependentDataPaths <- verifyCanRead(path, requestContext, None)
      data <- namespaceManager.getKeys(path, query, querySettings)
    } yield data
  }

  private[namespace] def putData(data: WriteData, requestContext: RequestContext, maybePrecondition: Option[Precondition], writeOptions: WriteOptions)
                (implicit rctx: ReadContext): Result[OperationFailure, PutSuccess] = {
    import writeOptions._

    // If writeOptions contains a WriteSizeLimit, use that. Otherwise dynamic lookup of the
    // current NamespaceMetadata's defaultWriteSizeLimit (using Unlimited for forge namespaces)
    val writeSizeLimit = maybeWriteSizeLimit getOrElse {
      if (isForge) {
        WriteSizeLimit.Unlimited
      } else {
        metadata.get.defaultWriteSizeLimit.value
      }
    }

    for {
      // Runs before the write check because a precondition reads the current data and therefore
      // needs read permission.
      _ <- verifyTransaction(data.path, requestContext, maybePrecondition)
      _ <- verifyCanWrite(data, requestContext)
      // Trigger payloads are resolved from the same write, after permission is granted and before
      // anything is persisted.
      evtPayloads <- resolveFunctionPayloads(data, requestContext, writeOptions)
      // Each payload is counted and audited as raised before the persistence write runs.
      _ = evtPayloads.foreach { evt =>
        stats.logTriggerSpecsFired(evt.sharedPayload.eventType.statsName)
        GlobalStats.eventAuditLog.log(EventAuditLog.raised(evt))
      }
      preSuccess <- namespaceManager.putData(data.path, data.leaf, evtPayloads, requestContext, writeSizeLimit)
    } yield {
      // The reported payload size is the sum of each payload's minPayloadSize.
      stats.logNonEmptyWrite(clientInfo)
      PutSuccess(
        preSuccess.changedData, preSuccess.cost, evtPayloads, evtPayloads.map(_.minPayloadSize).sum, preSuccess.maybeExistingData)
    }
  }

  /**
   * Count is checked before size, so a payload over both limits gets a count status. Example:
   * limit 10, 10 already buffered, numPayloads 11 > 10 gives TriggersExceedCount even if the size
   * is also too large.
   */
  private[access] def validateFunctionPayload(
       numPayloads: Long,
       newPayload: FunctionPayload, isStrictTriggerValidation: Boolean,
       maxPayloadCount: Long, maxPayloadSize: Long
  ): FunctionPayloadValidationStatus = {
    if (numPayloads > maxPayloadCount) {
      if (isStrictTriggerValidation) {
        TriggersExceedCountStrict
      } else {
        TriggersExceedCountLenient
      }
    } else if (newPayload.minPayloadSize > maxPayloadSize) {
      if (isStrictTriggerValidation) {
        TriggersExceedSizeStrict
      } else {
        TriggersExceedSizeLenient
      }
    } else {
      ValidPayload
    }
  }

  def resolveFunctionPayloads(
    data: WriteData, requestContext: RequestContext, writeOptions: WriteOptions)
    (implicit rctx: ReadContext): Result[OperationFailure, List[FunctionPayload]] = {

    catchingPersistenceExceptionsWithNestedResult {
      // An empty leaf or disabled triggers skips evaluation and yields Nil.
      if (data.leaf.isEmpty || writeOptions.disableTriggers) {
        result.Value(Nil)
      } else {
        namespaceManager.stats.timeTriggerEvaluation(requestContext.isPrefetch) {
          val runningListBuffer = new ListBuffer[FunctionPayload]()
          // Without a project number no trigger is evaluated and the write raises no payloads.
          metadata.get.project.value match {
            case Some(project) =>
              metadata.get.activeTriggers.foreachWhile { functionTrigger =>
                TriggerEvalContext.payloadsForOperationWithCallback(
                  functionTrigger,
                  auth = currentCredentials.toFunctionAuth,
                  namespaceAccess = rulesEngine.namespaceAccess,
                  namespace = metadata.get.namespace,
                  toWrite = data.sparse,
                  projectNumber = project.number,
                  requestContext = requestContext,
                  onPayload = { functionPayload =>
                    // numPayloads counts the buffered payloads plus the new one.
                    validateFunctionPayload(
                      numPayloads = runningListBuffer.length + 1,
                      newPayload = functionPayload,
                      isStrictTriggerValidation = metadata.get.strictTriggerValidation,
                      maxPayloadCount = TriggersMaxPayloadsPerWrite.value,
                      maxPayloadSize = TriggersMaxPayloadSize.value
                    ) match {
                      case ValidPayload              =>
                        runningListBuffer.append(functionPayload)
                        result.SideEffect.SUCCESS

                      // The oversized payload is not buffered; returning SUCCESS keeps the
                      // evaluation going.
                      case TriggersExceedSizeLenient =>
                        stats.logTriggerRejected(functionPayload.sharedPayload.eventType.statsName)
                        GlobalStats.eventAuditLog.log(EventAuditLog.failed(functionPayload))
                        result.SideEffect.SUCCESS

                      case status: TerminalFunctionValidationStatus =>
                        // audit log every collected payload as failed, then discard them
                        runningListBuffer.append(functionPayload)
                        runningListBuffer.foreach { evt =>
                          GlobalStats.eventAuditLog.log(EventAuditLog.failed(evt))
                        }
                        runningListBuffer.clear()
                        // The status travels as the Error value so the match below can pick the
                        // outcome.
                        result.Error(status)
                    }
                  }
                )
              } match {
                // Strict statuses fail the write; a lenient count overflow yields no payloads
                // since the buffer was cleared; a normal finish returns the buffered payloads.
                case result.Error(error: FunctionValidationError) => error.terminateEarlyWithError
                case result.Error(TriggersExceedCountLenient) => result.Value(List.empty)
                case result.Value(_) => result.Value(runningListBuffer.result())
              }
            // A metadata project of None ends with no payloads.
            case None => result.Value(List.empty)
          }
        }
      }
    }
  }

  /**
   * Without a precondition this always succeeds; otherwise the current data is read under read
   * rules and checked against the precondition.
   */
  private[this] def verifyTransaction(path: Path, requestContext: RequestContext, maybePrecondtion: Option[Precondition])
                       (implicit rctx: ReadContext) = stats.timeRulesTransaction {
    maybePrecondtion match {
      case None => result.SideEffect.SUCCESS
      case Some(precondition) =>
        val thing = for {
          dataReadPaths <- verifyCanRead(path, requestContext, None)
          data <- namespaceManager.getData(path)
          _ <- precondition.verify(stats, data)
        } yield ()
        thing match {
          // Only success and PreconditionFailed are counted; other errors pass through unrecorded.
          case result.Value(_) => stats.logSuccessfulTransaction()
          case result.Error(_: PreconditionFailed) => stats.logFailedTransaction()
          case result.Error(_) =>
        }
        thing
    }
  }

  /**
   * Takes a tree of data and a tree of rules and returns a copy of the data tree where all the parts that are not
   * allowed to be written are removed
   */
  private[core] def pruneDisallowedPartsOfTree(toWriteAtRoot: SparseSnapshotTree, requestContext: RequestContext, isInit: Boolean)
                                (implicit rctx: ReadContext) = stats.timeOnDisconnectPrune(isInit) {
    // Each pathed snapshot is judged on its own with canWrite; disallowed ones are left out of the
    // result and counted as pruned.
    toWriteAtRoot.iterator.foldLeft(SparseSnapshotTree.empty) { case (accum, PathedSnap(path, snap)) =>
      if (canWrite(WriteData(path, SparseSnapshotTree(snap)), requestContext)) {
        accum.set(path, snap)
      } else {
        namespaceManager.stats.logRealTimeOnDisconnectPruned()
        accum
      }
    }
  }

  /**
   * @return The paths that were read which might effect the output of the given read
   */
  protected[access] def verifyCanRead(path: Path, requestContext: RequestContext, query: Option[Query[_]])
                                     (implicit rctx: ReadContext): Result[OperationFailure, List[Path]] = {
    // Depth is checked before byte length, and both before any rules are evaluated.
    val depth = path.length
    if (depth > ValidateLimits.MAX_PATH_DEPTH) {
      Error(DepthTooLarge)
    } else if (path.mkString("/").getBytes("UTF-8").length > ValidateLimits.MAX_PATH_LENGTH_BYTES) {
      Error(PathTooLong)
    } else canRead(path, requestContext, query) match {
      case ReadDenied(_) =>
        Error(OperationResult.PERMISSION_DENIED)
      case ReadAllowed(dependentDataPaths) =>
        // A simulated request that passes the rules still gets an Error, so no data step after it
        // runs on real data.
        if (currentCredentials.simulate) {
          Error(OperationSimulated)
        } else {
          Value(dependentDataPaths)
        }
    }
  }

  protected[namespace] def verifyCanWrite(data: WriteData, requestContext: RequestContext)
                                         (implicit rctx: ReadContext): result.SideEffect[OperationFailure] = {

    // Permission is checked before simulation, so a simulated write reports PERMISSION_DENIED when
    // rules reject it.
    if (!canWrite(data, requestContext)) {
      Error(OperationResult.PERMISSION_DENIED)
    } else if (currentCredentials.simulate) {
      Error(OperationSimulated)
    } else {
      SideEffect.SUCCESS
    }
  }

  /**
   * forgeDataEnabled is unwrapped from its versioned metadata property on each call.
   */
  protected[access] def canRead(path: Path, requestContext: RequestContext, query: Option[Query[_]])
                               (implicit rctx: ReadContext): ReadResult = {
    NamespaceAccessor.canRead(
      stats,
      currentCredentials,
      path,
      requestContext,
      query,
      rulesDebugTarget,
      VersionedProperty.unwrapVersion(metadata.get.forgeDataEnabled),
      rulesEngine,
      isForge)
  }

  /**
   * Binds the companion's check to this accessor's credentials, debug target and rules engine.
   */
  private def canWrite(data: WriteData, requestContext: RequestContext)(implicit rctx: ReadContext): Boolean = {
    NamespaceAccessor.canWrite(stats, currentCredentials, data, requestContext, rulesDebugTarget, rulesEngine)
  }

  /**
   * Resolves server values for a sparse snapshot tree
   */
  protected[namespace] def resolveDeferredValueTree(
                                                     requestContext: RequestContext,
                                                     tree: SparseSnapshotTree,
                                                     shallowReader: ServerValuesResolver.ShallowDataReader,
                                                     changeTracker: ChangeTracker)
                                                   (implicit rctx: ReadContext) = {
    // Timed separately for prefetch and non-prefetch requests.
    stats.timePersistenceResolveDeferredWrites(requestContext.isPrefetch) {
      ServerValuesResolver.resolveDeferredValueTree(requestContext, tree, shallowReader, changeTracker)
    }
  }
}

/**
 * NamespaceAccessors that serve client requests, as opposed to the OnDisconnectAccessor,
 * which evaluates the rules applied to writes caused by client disconnects.
 */
trait ClientNamespaceAccessor extends NamespaceAccessor

/**
 * Accessor for one client request; its credentials come from clientInfo, or are empty when there
 * is none.
 */
class OneOffNamespaceAccessor(
  override protected val metadata: Provider[NamespaceMetadata],
  override private[namespace] val namespaceManager: NamespaceManager,
  override private[namespace] val rulesDebugTarget: RulesDebugTarget,
  isExportRequest: Boolean,
  override val clientInfo: Option[ClientInfo],
  val restMetadata: RestMetadata
) extends ClientNamespaceAccessor {

  private[namespace] val currentCredentials: Credentials = clientInfo.fold(Credentials.empty)(_.credentials)

  /**
   * Forge if either the request or the credentials say so.
   */
  override def isForge: Boolean = clientInfo.exists(_.isForgeRequest) || currentCredentials.isForge

  override def currentRestMetadata: Option[RestMetadata] = Some(restMetadata)

  override def isExport: Boolean = isExportRequest

}

/**
 * Accessor for on-disconnect writes: never forge, never an export, no REST metadata, and rule
 * checks never log to a debug target.
 */
class OnDisconnectAccessor(
  override protected val metadata: Provider[NamespaceMetadata],
  override private[namespace] val namespaceManager: NamespaceManager,
  override private[namespace] val currentCredentials: Credentials,
  override val clientInfo: Option[ClientInfo]
) extends NamespaceAccessor {

  override private[namespace] val rulesDebugTarget: RulesDebugTarget = NoOpDebugTarget

  override val isForge: Boolean = false

  override def currentRestMetadata: None.type = None

  override val isExport: Boolean = false

}
