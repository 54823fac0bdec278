package com.firebase.core.namespace

import java.time.Clock

import akka.actor.{ActorContext, ActorRef, Props}
import com.firebase.core.metadata.NamespaceMetadata
import com.firebase.core.namespace.access.PersistentNamespaceAccessor
import com.firebase.core.namespace.profiler.Profiler
import com.firebase.core.namespace.view.BroadcastQueue
import com.firebase.core.security._
import com.firebase.core.stats.NamespaceStats
import com.firebase.core.triggers.{PublishMetadata, TriggerQueue}
import com.firebase.core.util.HostInfo
import com.firebase.util.collections.LimitedSizeQueue
import com.firebase.util.logging.{ErrorCondition, Logging}
import com.firebase.util.misc.MutableProvider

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
