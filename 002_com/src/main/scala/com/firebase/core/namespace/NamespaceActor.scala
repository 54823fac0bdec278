package com.firebase.core.namespace

import java.time.Clock

import akka.actor.{ActorContext, ActorRef, Props}
import com.firebase.core.metadata.{FreePlan, NamespaceId, NamespaceMetadata}
import com.firebase.core.namespace.access.PersistentNamespaceAccessor
import com.firebase.core.namespace.profiler.Profiler
import com.firebase.core.namespace.view.BroadcastQueue
import com.firebase.core.security._
import com.firebase.core.stats.NamespaceStats
import com.firebase.core.triggers.{PublishMetadata, TriggerQueue}
import com.firebase.core.util.{HostInfo, QualifiedHostname}
import com.firebase.util.collections.LimitedSizeQueue
import com.firebase.util.logging.{ErrorCondition, Logging}
import com.firebase.util.misc.{FeatureFlags, MutableProvider, Protocol}

import scala.concurrent.duration.{Duration, DurationInt, FiniteDuration}

/**
 * Holds the actor's fixed timeouts and the Props factory through which NamespaceActor instances
 * should be created.
 */
object NamespaceActor extends Logging {

  /**
   * Idle timeout after a namespace is moved
   */
  val POST_MOVE_IDLE_TIMEOUT: FiniteDuration = 1 minute

  /**
   * Timeout for a transient pause
   */
  val TRANSIENT_PAUSE_TIMEOUT: FiniteDuration = 1 minute

  /**
   * Write rate the throttler starts with: the free plan's per-second limits.
   */
  val DEFAULT_RATE_LIMIT: WriteRateLimit = WriteRateLimit(
    FreePlan.defaultOpsPerSecond, 1.second,
    FreePlan.defaultBytesWrittenRateLimit, 1.second,
    FeatureFlags.DefaultEventBytesRateLimit.value, 1.second)

  /**
    * Returns a Props object for the [[NamespaceActor]] which defines the Actor (creation parameters, etc)
    */
  def props(metadata: MutableProvider[NamespaceMetadata],
            hostInfo: HostInfo,
            stats: NamespaceStats,
            errorCondition: ErrorCondition,
            namespace: NamespaceManager,
            stateManager: StateManager,
            opQueue: LimitedSizeQueue[ThrottledMessage],
            onDisconnectMap: OnDisconnectMap,
            persistentConnections: scala.collection.mutable.Map[ActorRef, PersistentNamespaceAccessor],
            createBroadcastQueue: (Profiler, ActorContext) => BroadcastQueue,
            createTriggerQueue: (PublishMetadata, ActorContext) => TriggerQueue,
            createProfilerQueue: ActorContext => Profiler,
            stsClient: SecureTokenServiceClient,
            crmClient: CloudResourceManagerClient,
            authTokenParser: CredentialVerifier,
            timeout: Duration = 3.hours,
            clock: Clock = Clock.systemUTC()): Props = {
    // Akka matches these arguments to a NamespaceActor constructor by reflection, so their order
    // and types must follow that constructor exactly; a mismatch fails only at runtime, not at
    // compile time. Defaults such as timeout (3 hours) and clock (system UTC) are passed
    // explicitly because reflective construction does not apply Scala default arguments.
    Props(classOf[NamespaceActor], metadata, hostInfo, stats, errorCondition, namespace, stateManager, opQueue,
      onDisconnectMap, persistentConnections, createBroadcastQueue, createTriggerQueue, createProfilerQueue, stsClient,
      crmClient, authTokenParser, timeout, clock)
  }
}

/**
 * The actor that owns one namespace. Messages reach it through the throttler, which hands them on
 * in batches; none of them is supported yet, so each is answered with InvalidOperation.
 */
class NamespaceActor(metadata: MutableProvider[NamespaceMetadata],
                     protected val hostInfo: HostInfo,
                     stats: NamespaceStats,
                     errorCondition: ErrorCondition,
                     namespace: NamespaceManager,
                     protected val stateManager: StateManager,
                     opQueue: LimitedSizeQueue[ThrottledMessage],
                     onDisconnectMap: OnDisconnectMap,
                     persistentConnections: scala.collection.mutable.Map[ActorRef, PersistentNamespaceAccessor],
                     createBroadcastQueue: (Profiler, ActorContext) => BroadcastQueue,
                     createTriggerQueue: (PublishMetadata, ActorContext) => TriggerQueue,
                     createProfilerQueue: ActorContext => Profiler,
                     stsClient: SecureTokenServiceClient,
                     crmClient: CloudResourceManagerClient,
                     authTokenParser: CredentialVerifier,
                     timeout: Duration,
                     clock: Clock)
    extends BatchingThrottler with MovingBehaviors with AdminBehaviors {

  override def ns: NamespaceId = stats.ns

  override protected def nsStats: NamespaceStats = stats

  override protected def throttlerQueue: LimitedSizeQueue[ThrottledMessage] = opQueue

  // Nothing is held back for lack of tokens.
  override protected def isThrottled: PartialFunction[Any, Boolean] = PartialFunction.empty

  override protected def handleBatchOfMessages(msgs: Seq[(ActorRef, Any)]): WriteCost = {
    msgs.foreach {
      case (ref, env @ (_: AdminEnvelope | _: SuperUserEnvelope | _: MetadataEnvelope)) =>
        handleAdminEnvelope(ref, env.asInstanceOf[NamespaceEnvelope])
      case (ref, msg) =>
      val name = msg match {
        case env: NamespaceEnvelope => env.name
        case other => other.getClass.getSimpleName
      }
      ref ! InvalidOperation(s"unsupported operation: $name")
    }
    WriteCost.Free
  }

  override protected def handleOverCapacityMessage(ref: ActorRef): Unit =
    ref ! TooManyRequests

  override protected def shutdownNamespaceResources(): Unit =
    namespace.disablePersistence(onDisconnectMap)

  /**
   * Points every connected client at resetTarget and forgets it. Saved on-disconnect writes stay
   * saved; running them needs the write path, which this actor does not handle yet.
   */
  override protected def clearConnections(resetTarget: QualifiedHostname, runOnDisconnects: Boolean): Unit = {
    persistentConnections.values.foreach { accessor =>
      accessor.client.onReset(resetTarget)
      accessor.dispose(Protocol.Unspecified)
    }
    persistentConnections.clear()
  }

  startThrottling(NamespaceActor.DEFAULT_RATE_LIMIT)
}
