/*
 * Handles the admin, super-user and metadata envelopes inside the actor that mixes it in, and
 * replies to each sender. For admin envelopes, handleAdminEnvelope first checks that the namespace
 * is active and that the claims authorize the message, then passes it to handleAdminMessage. Most
 * messages become NamespaceUpdateOptions and go through update. updateMetadata writes the options
 * to metadata persistence first and replaces nsMetadata only when that succeeds, so a persistence
 * failure leaves local metadata as it was. Rule changes go through nsManager and then
 * applyViewChanges, which updates views and rechecks the listens of every connection.
 */
package com.firebase.core.namespace

import akka.actor.{Actor, ActorRef}
import com.firebase.core.metadata.{DisabledReason, NamespaceMetadata, NamespaceMetadataMap, NamespaceUpdateOptions}
import com.firebase.core.namespace.access.{NamespaceAccessor, PersistentNamespaceAccessor}
import com.firebase.core.namespace.rules.engine.RulesEngine
import com.firebase.core.namespace.view.BroadcastQueue
import com.firebase.core.security._
import com.firebase.core.util.HostInfo
import com.firebase.util.data.{ReadContext, RequestContext}
import com.firebase.util.logging.Logging
import com.firebase.util.misc.MutableProvider
import com.firebase.util.result._
import com.firebase.util.triggers.TriggerDefinition

import scala.collection.mutable

/**
 * The NamespaceActor's handling of the admin, super-user and metadata envelopes: settings, rules,
 * secrets, switches and inspection.
 */
trait AdminBehaviors extends Logging {
  // The self-type requires an Actor, so `!` in reply picks up the actor's implicit self as the
  // sender.
  this: Actor with BatchingThrottler =>

  /**
   * This is read on each use and never held, so every handler sees the copy last set by
   * updateMetadata or PropagateMetadataField.
   */
  protected def nsMetadata: MutableProvider[NamespaceMetadata]
  protected def nsManager: NamespaceManager
  protected def credentialVerifier: CredentialVerifier
  protected def tokenService: SecureTokenServiceClient
  /**
   * Live accessors of the connected clients, keyed by their actor. GetConcurrentsList lists them,
   * and changes to rules, secrets and auth config reevaluate each of them.
   */
  protected def connections: mutable.Map[ActorRef, PersistentNamespaceAccessor]
  protected def broadcastQueue: BroadcastQueue
  protected def hostInfo: HostInfo
  protected def stateManager: StateManager

  /**
   * Carries out one admin, super-user or metadata envelope and answers its sender. Admin envelopes
   * are first checked against the credentials their claims give.
   */
  protected def handleAdminEnvelope(sender: ActorRef, env: NamespaceEnvelope): Unit = {
    // If checkActive gives a failure, an admin envelope is answered with that failure. Only when
    // it gives None are the claims authorized and the message run. Every other kind of envelope
    // runs without these checks.
    val result: OperationResult = env match {
      case AdminEnvelope(claims, msg) =>
        nsMetadata.get.checkActive(admin = true).getOrElse {
          // Result.merge folds either the authorization failure or the handler's result into a
          // single OperationResult.
          Result.merge(authorize(claims, msg).map(_ => handleAdminMessage(msg)))
        }
      case _ => handleAdminMessage(env.message)
    }
    reply(sender, result)
  }

  /**
   * Failures that clients are not meant to see are logged and reported as an internal error.
   */
  protected def reply(ref: ActorRef, result: OperationResult): Unit = ref ! (result match {
    case visible: VisibleOperationResult => visible
    // Results that are not visible are logged in full, and the sender receives only the generic
    // INTERNAL_ERROR.
    case other =>
      error(s"Operation failed: $other")
      OperationResult.INTERNAL_ERROR
  })

  protected def removeViews(viewSpecs: RemovedListenPoints): Unit =
    // An empty set is not sent, so accessors whose listens did not change put no work on the
    // broadcast queue.
    if (viewSpecs.nonEmpty) broadcastQueue.removeView(viewSpecs)

  /**
   * Reading settings needs read access; a secret-only message needs a namespace secret; anything
   * else needs full admin access.
   */
  private def authorize(claims: SecurityClaims, msg: AdminMessage): Result[VisibleOperationFailure, Credentials] =
    // The claims are validated against the namespace's auth metadata first. A validation failure
    // is returned unchanged, before any check that depends on the message.
    credentialVerifier.validateSecurityClaims(claims, nsMetadata.get.authMetadata(tokenService.publicKeys), nsStats).flatMap { creds =>
      val allowed = (msg, creds.adminAccess) match {
        // This case is tried first. A secret-only message is therefore refused even to full admin
        // access unless the credentials were issued by a SecretAuthority.
        case _ if msg.requiresSecret => creds.issuingAuthority.exists(_.isInstanceOf[SecretAuthority])
        case (_, Some(FullAccess(_))) => true
        // Read-only access is enough for these three messages only. For example, UpdateRules under
        // ReadOnlyAccess falls through to the last case and gets PERMISSION_DENIED.
        case (GetAdminMetadata | GetConcurrentsList | _: SimulateRulesAndAction, Some(ReadOnlyAccess(_))) => true
        case _ => false
      }
      allowed.orError(OperationResult.PERMISSION_DENIED).map(_ => creds)
    }

  private def handleAdminMessage(msg: NamespaceMessage): OperationResult = {
    val md = nsMetadata.get
    // This host's name is passed into each metadata map that is built below.
    val owner = hostInfo.thisHost.name
    msg match {
      case GetPublicMetadata => OperationSuccess(NamespaceMetadataMap(md.toPublicMap(owner)))
      case GetAdminMetadata => OperationSuccess(NamespaceMetadataMap(md.toAdminMap(owner)))
      case GetSuperUserMetadata => OperationSuccess(NamespaceMetadataMap(md.toSuperUserMap(owner)))
      case GetRuleCoverageReport => OperationSuccess(nsManager.getRuleCoverageReport)
      case GetConcurrentsList =>
        // Each connection is reported with its remote info, its auth string and its creation time
        // in milliseconds.
        OperationSuccess(connections.values.toList.map { accessor =>
          Map("client" -> accessor.remoteInfo.toString, "auth" -> accessor.credentials.authString,
            "connectedAt" -> accessor.timeCreated.toMillis)
        })
      // When the flag is true the rules are only validated, and nothing is persisted or applied.
      case UpdateRules(rules, true) => Result.merge(nsManager.validateRules(rules))
      case UpdateRules(rules, false) =>
        // Each step runs only if the one before it succeeded. The rules are persisted before
        // nsManager takes them, so invalid rules are never stored, and a persistence failure
        // leaves the running rules unchanged.
        Result.merge(for {
          _ <- nsManager.validateRules(rules)
          _ <- updateMetadata(NamespaceUpdateOptions(rules = Some(rules)))
          changes <- nsManager.updateRules(rules)
        } yield applyViewChanges(changes))
      case SimulateRulesAndAction(rules, authData, action, adminAccess) =>
        Result.merge(nsManager.createRulesEngine(rules).map(simulate(_, authData, action, adminAccess)))
      case CreateRuleset(rules) =>
        Result.merge(for {
          _ <- nsManager.validateRules(rules)
          // A persistence exception is logged with the namespace name and becomes an
          // InternalError.
          id <- metadataPersistence.createRuleset(md.namespace, rules).asResult.errorMap(persistenceFailure)
        } yield OperationSuccess(id))
      case SetRulesetLabels(labels) =>
        Result.merge(for {
          // A failure to set labels reaches the caller as InvalidParameters carrying the
          // exception's message, not as the InternalError that the other persistence calls give.
          response <- metadataPersistence.setRulesetLabels(md.namespace, labels).asResult.errorMap(t => InvalidParameters(t.getMessage))
          rulesets = response.rulesets
          // The returned stable ruleset becomes the namespace's rules and the canary ruleset its
          // rulesCanary. This happens before nsManager switches to them.
          _ <- updateMetadata(NamespaceUpdateOptions(rules = Some(rulesets.stable), rulesCanary = Some(rulesets.canary)))
          changes <- nsManager.setRulesets(rulesets)
        } yield applyViewChanges(changes))
      case AddSecret =>
        // The new secret is returned to the caller only once the updated secret set has been
        // persisted.
        val secret = NamespaceMetadata.newSecret()
        Result.merge(updateMetadata(NamespaceUpdateOptions(secrets = Some(md.secrets.value + secret))).map(_ => OperationSuccess(secret)))
      case AddSpecificSecret(secret) => update(NamespaceUpdateOptions(secrets = Some(md.secrets.value + secret)))
      case RemoveSecret(secret) =>
        Result.merge(for {
          // A failure from removeApplicationSecret becomes InvalidParameters and stops the message
          // before anything is persisted.
          secrets <- md.removeApplicationSecret(secret).errorMap(InvalidParameters)
          _ <- updateMetadata(NamespaceUpdateOptions(secrets = Some(secrets)))
        } yield {
          // Clients signed in with the removed secret lose their credentials.
          connections.values.foreach(_.reevaluateAccessAfterRemovedSecret(secret))
          OperationResult.DEFAULT_SUCCESS
        })
      case UpdateAuthConfig(authConfig) =>
        val result = update(NamespaceUpdateOptions(authConfig = Some(authConfig)))
        // Expiry is rechecked with the session length read after the update. This runs even when
        // the update failed, and then the old length applies.
        connections.values.foreach(_.reevaluateExpiry(nsMetadata.get.sessionLengthSeconds))
        result
      case AdminEnableInstance => update(NamespaceUpdateOptions(disabledByUserReason = Some(DisabledReason.NotDisabled)))
      case AdminDisableInstance => update(NamespaceUpdateOptions(disabledByUserReason = Some(DisabledReason.Console)))
      case SetForgeDataEnabled(enabled) => update(NamespaceUpdateOptions(forgeDataEnabled = Some(enabled)))
      case SetStrictTriggerValidation(enabled) => update(NamespaceUpdateOptions(strictTriggerValidation = Some(enabled)))
      case SetDefaultWriteSizeLimit(limit) => update(NamespaceUpdateOptions(defaultWriteSizeLimit = Some(limit)))
      case SetCloudLoggingEnabled(enabled) => update(NamespaceUpdateOptions(cloudLoggingEnabled = Some(enabled)))
      case SetFunctionTriggers(triggers) => update(NamespaceUpdateOptions(triggers = Some(triggers)))
      case UpsertFunctionTriggers(trigger) => upsertTrigger(md, trigger)
      case EmulatorUpsertTriggers(trigger) => upsertTrigger(md, trigger)
      case SetState(state) =>
        val result = update(NamespaceUpdateOptions(state = Some(state)))
        // The in-memory state follows only a DEFAULT_SUCCESS result. On failure, the StateManager
        // keeps its previous state and its error-condition entry.
        if (result == OperationResult.DEFAULT_SUCCESS) stateManager.state = state
        result
      case SetPlan(plan) => update(NamespaceUpdateOptions(projectPlan = Some(plan)))
      // The outer Some marks the field as changed, and the inner Some holds the new project.
      case SetProject(project) => update(NamespaceUpdateOptions(project = Some(Some(project))))
      case SetConcurrentsLimit(limit) => update(NamespaceUpdateOptions(concurrentsLimitOverride = Some(limit)))
      case SetMaxDocBytesLimit(limit) => update(NamespaceUpdateOptions(maxDocBytesLimit = Some(limit)))
      case SetMaxDataCacheSize(limit) => update(NamespaceUpdateOptions(maxDataCacheSize = Some(limit)))
      case SetReadConcurrency(concurrency) => update(NamespaceUpdateOptions(readConcurrency = Some(concurrency)))
      case ToggleLogByteAllocations(enabled) => update(NamespaceUpdateOptions(logByteAllocations = Some(enabled)))
      case ToggleLogEncodingAllocations(enabled) => update(NamespaceUpdateOptions(logEncodingAllocations = Some(enabled)))
      case EnforceBillingQuota(enforce) => update(NamespaceUpdateOptions(enforceBillingQuota = Some(enforce)))
      // The new value is already persisted elsewhere; only this namespace's copy is brought up to date.
      case PropagateMetadataField(field, newMetadata) =>
        // The field's version comes from newMetadata, and only that field is copied into otherwise
        // empty options. The rest of the local metadata stays as it was.
        nsMetadata.set(field.update(md, field.fromMetadata(newMetadata).version,
          field.addToFrom(NamespaceUpdateOptions.empty, newMetadata)))
        OperationResult.DEFAULT_SUCCESS
      // Any message without a case here is answered with InvalidOperation, which carries the
      // message's name.
      case other => InvalidOperation(s"unsupported operation: ${other.name}")
    }
  }

  /**
   * Looked up through nsManager's persistence config on every use.
   */
  private def metadataPersistence = nsManager.persistenceConfig.metadataPersistence

  private def persistenceFailure(t: Throwable): OperationFailure = {
    error(s"Metadata persistence failed for ${nsMetadata.get.namespace}", t)
    InternalError(t.getMessage)
  }

  /**
   * Persists the changes, then applies them to the namespace's own metadata.
   */
  private def updateMetadata(options: NamespaceUpdateOptions): Result[OperationFailure, NamespaceMetadata] =
    // On success, the version returned by persistence is stamped on the updated copy. On failure
    // nothing is set, and persistenceFailure logs the exception.
    metadataPersistence.updateMetadata(nsMetadata.get.namespace, options).asResult.errorMap(persistenceFailure).map { version =>
      nsMetadata.set(nsMetadata.get.updatedCopy(options, version))
      nsMetadata.get
    }

  private def update(options: NamespaceUpdateOptions): OperationResult =
    Result.merge(updateMetadata(options).map(_ => OperationResult.DEFAULT_SUCCESS))

  /**
   * A trigger replaces the one of the same name.
   */
  private def upsertTrigger(md: NamespaceMetadata, trigger: TriggerDefinition): OperationResult =
    // The merged list is built from the metadata read at the start of the message, and it replaces
    // the whole trigger list.
    update(NamespaceUpdateOptions(triggers = Some(TriggerDefinition.upsert(md.triggers.value, trigger))))

  /**
   * Views follow the new indexes, and every listen is checked again under the new rules.
   */
  private def applyViewChanges(changes: IndexedViewChanges): OperationResult = {
    // View additions and removals reach the broadcast queue in the order nsManager produced them,
    // before any listen is rechecked.
    changes.changes.foreach {
      case RemoveViewsChange(viewSpecs) => broadcastQueue.removeView(viewSpecs.toList)
      case AddViewChange(viewSpec, data, listeners) => broadcastQueue.addView(viewSpec, data, listeners)
    }
    implicit val rctx: ReadContext = ReadContext.TODO()
    // Each accessor reevaluates its listens under a fresh RequestContext, and the listen points it
    // drops are removed from the broadcast queue.
    connections.values.foreach(accessor => removeViews(accessor.reevaluateListens(RequestContext())))
    OperationResult.DEFAULT_SUCCESS
  }

  /**
   * Runs the action's rule checks against the given rules, recording each step, without reading or
   * writing any data.
   */
  private def simulate(engine: RulesEngine, authData: Any, action: IOAction, adminAccess: Option[AdminAccess]): OperationResult = {
    implicit val rctx: ReadContext = ReadContext.TODO()
    val target = new SimulationDebugTarget
    // Empty credentials get the given auth data and admin access, with the debug and simulate
    // flags set.
    val creds = Credentials.empty.copy(data = authData, adminAccess = adminAccess, debug = true, simulate = true)
    val requestContext = RequestContext()
    // The read and write checks are separate matches, so an action that is both gets both checks.
    // canRead and canWrite results are discarded, and only the steps recorded in the target are
    // returned.
    action match {
      case read: Read =>
        NamespaceAccessor.canRead(nsStats, creds, read.path, requestContext, None, target,
          nsMetadata.get.forgeDataEnabled.value, engine, creds.isForge)
      case _ =>
    }
    action match {
      case write: Write => NamespaceAccessor.canWrite(nsStats, creds, write.writeData, requestContext, target, engine)
      case _ =>
    }
    OperationSuccess(target.simulationResults)
  }
}
