/*
 * Builds the per-namespace bundle. The initial metadata goes into a shared mutable provider, and
 * the stats' allocation-logging flags follow later metadata updates. It assembles a namespace
 * manager, state manager, bounded operation queue, on-disconnect map and named executors into
 * props for one namespace actor. It creates that actor under the namespace's log name, first
 * stopping any leftover actor with the same name. The returned bundle holds a queue to the actor,
 * a profiler messenger that reaches the actor's "profiler" child, and the stopper paired with the
 * manager's shutdown flag.
 */
package com.firebase.core.namespace

import java.time.Clock
import java.util.concurrent.atomic.AtomicBoolean

import akka.actor._
import akka.pattern.{ask, gracefulStop}
import akka.util.Timeout
import com.firebase.core._
import com.firebase.core.metadata._
import com.firebase.core.namespace.access.PersistentNamespaceAccessor
import com.firebase.core.namespace.annealing.AnnealingSystem
import com.firebase.core.namespace.profiler.{Profiler, ProfilerActorBasedQueue, ProfilerControlMessage}
import com.firebase.core.namespace.rules.tracker.{NoOpRuleTrackerFactory, RuleTrackerFactory}
import com.firebase.core.namespace.view.BroadcastQueue
import com.firebase.core.persistence.data.{DataPersistenceArgs, DataPersistenceLayer}
import com.firebase.core.persistence.PersistenceConfig
import com.firebase.core.security._
import com.firebase.core.stats.NamespaceStats
import com.firebase.core.triggers.{PerNamespaceTriggerQueue, Publisher}
import com.firebase.core.util.{HostInfo, LoggingExecutionContextExecutor}
import com.firebase.util.collections.LimitedSizeQueue
import com.firebase.util.logging.{ErrorCondition, Logging}
import com.firebase.util.misc.{MutableProvider, ShutdownFlag}
import com.twitter.util.StorageUnit

import scala.collection.mutable
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.concurrent.duration._

class NamespaceBundleFactory(private val system: ActorSystem,
                             private val annealingSystem: AnnealingSystem,
                             val hostInfo: HostInfo,
                             private val persistenceConfig: PersistenceConfig,
                             publisher: Publisher,
                             crmClient: CloudResourceManagerClient,
                             stsClient: SecureTokenServiceClient,
                             calEnablementClient: CALEnablementClient,
                             authTokenParser: CredentialVerifier,
                             errorCondition: ErrorCondition,
                             ruleTrackerFactory: RuleTrackerFactory = NoOpRuleTrackerFactory,
                             val clock: Clock = Clock.systemUTC())
    extends Logging {
  def createNamespaceBundle(initial: NamespaceMetadata, clusterVersion: Int): NamespaceBundle = {
    // Every component below shares this one provider, so a metadata update is seen by all of them
    // without rebuilding the bundle.
    val metadata = new MutableProvider[NamespaceMetadata](initial)
    val ns = NamespaceId(metadata.get)

    val stats = new NamespaceStats(ns, None, new AtomicBoolean(initial.logByteAllocations),
      new AtomicBoolean(initial.logEncodingAllocations))

    // The stats hold these flags as AtomicBooleans, so this subscription is what keeps allocation
    // logging in step with metadata changed after creation.
    metadata.subscribe((oldValue, value) => {
      stats.logByteAllocations.set(value.logByteAllocations)
      stats.logEncodingAllocations.set(value.logEncodingAllocations)
    })

    // This is passed to the props as a function, so each broadcast queue runs on the dispatcher of
    // whichever actor context calls it.
    def createBroadcastQueue(profiler: Profiler, context: ActorContext)
    : BroadcastQueue = {
      BroadcastQueue(stats, profiler, context, context.dispatcher)
    }

    def createDataPersistence(targetName: String, context: ActorContext)
    : DataPersistenceLayer = {
      // The doc and cache size limits are read from metadata.get when this is called, not when the
      // bundle is built, so they reflect the latest metadata.
      persistenceConfig.dataPersistenceFactory(targetName)
        .getDataPersistence(DataPersistenceArgs(ns, stats, publisher, metadata.get.maxDocBytesLimit,
          Some(metadata.get.maxDataCacheBytes), context, system.scheduler, clock, hostInfo.thisHost.name,
          clusterVersion, annealingSystem))
    }

    // A name clash raises InvalidActorNameException. The old actor is then given up to 2 seconds
    // to stop gracefully, blocking this thread, before creation is retried with the same props.
    def forceCreateActor(props: Props, ns: NamespaceId): ActorRef = {
      try {
        system.actorOf(props, ns.logName)
      } catch {
        case e: InvalidActorNameException =>
          warn("Trying to create duplicate actor " + ns.logName + ". This is likely due to a move and move back in short succession")
          implicit val ctx = system.dispatcher
          NamespaceBundleFactory.blockingGracefulShutdown(
            system.actorSelection(system / ns.logName), 2.seconds
          )
          forceCreateActor(props, ns)
      }
    }

    // Must stay ahead of props and actor creation: the namespace manager is built with
    // shutdownFlag, and stopper is handed to the bundle.
    val (shutdownFlag, stopper) = ShutdownFlag.createFlagAndStopper()

    val namespaceManager = new NamespaceManager(
      stats,
      metadata,
      persistenceConfig,
      _ => publisher,
      // This ExecutionContext is used for executing reads on the data store.
      new LoggingExecutionContextExecutor(system.dispatcher, name = s"${ns.namespace}-legacy-parallel-read"),
      shutdownFlag,
      ruleTrackerFactory = ruleTrackerFactory)

    // The state manager starts from the current state with its version wrapper removed.
    val stateManager = new StateManager(ns, VersionedProperty.unwrapVersion(metadata.get.state), errorCondition)
    // Bounded like the queues of NamespaceActorSystem: 4 GB of estimated heap or 100000 messages.
    val opQueue = new LimitedSizeQueue(ThrottledMessageEstimator, StorageUnit.fromGigabytes(4).bytes,
      NamespaceBatchingActor.MAX_MESSAGE_QUEUE_SIZE)
    // Entries in the on-disconnect map are persisted through the disconnect persistence that the
    // namespace manager provides.
    val onDisconnectMap = OnDisconnectMap.empty(stats, namespaceManager.newDisconnectPersistence)

    // Each executor is named after the namespace and its dispatcher, so log output from blocking
    // work can be traced to one namespace.
    val blockingNamespaceOperationEC = new LoggingExecutionContextExecutor(
      system.dispatchers.lookup(FirebaseActorSystem.BLOCKING_NAMESPACE_OPERATION_DISPATCHER),
      name = s"${ns.namespace}-${FirebaseActorSystem.BLOCKING_NAMESPACE_OPERATION_DISPATCHER}"
    )

    val blockingIOEC = new LoggingExecutionContextExecutor(
      system.dispatchers.lookup(FirebaseActorSystem.BLOCKING_IO_DISPATCHER),
      name = s"${ns.namespace}-${FirebaseActorSystem.BLOCKING_IO_DISPATCHER}"
    )

    val props = NamespaceActor.props(
      metadata,
      hostInfo,
      stats,
      errorCondition,
      namespaceManager,
      stateManager,
      opQueue,
      onDisconnectMap,
      mutable.Map[ActorRef, PersistentNamespaceAccessor](),
      createBroadcastQueue,
      PerNamespaceTriggerQueue.getFactory(_ => publisher),
      ProfilerActorBasedQueue.factoryWithActorContext(metadata, stsClient, calEnablementClient, stats)
        .andThen(_.createQueue(clock)),
      stsClient,
      crmClient,
      authTokenParser,
      clock = clock)

    // We should only have one NamespaceActor for a given namespace running at a time
    // on this machine but sometimes due to timing we may try to create a new one
    // before the old one has fully shut down.
    val actor = forceCreateActor(props, ns)

    new NamespaceBundle(stats,
      new NamespaceQueue(actor, stats),
      metadata,
      profilerMessenger = new ProfilerMessenger {
        // This 30-second timeout bounds only the ask to the profiler; resolving the profiler actor
        // has its own 1-second limit.
        implicit val timeout = Timeout(30 seconds)

        override def apply(msg: ProfilerControlMessage)(implicit localCtx: ExecutionContext)
        : Future[VisibleOperationResult] = {
          // The profiler child is looked up again on every message. If no child named "profiler"
          // exists, the returned future fails instead of the message being sent.
          system.actorSelection(actor.path / "profiler")
            .resolveOne(1 second)
            .flatMap(profilerActor => (profilerActor ? msg).mapTo[VisibleOperationResult])
        }
      },
      stopper)
  }
}

object NamespaceBundleFactory {
  /**
   * Synchronously try to gracefully shutdown the supervised actor pointed to by the selection.
   */
  def blockingGracefulShutdown(selection: ActorSelection, timeout: FiniteDuration)(implicit ctx: ExecutionContext)
  : Unit = {
    // The timeout is split evenly: with 2 seconds, resolving gets 1 second and the graceful stop
    // gets 1 second.
    val fut = for {
      ref <- selection.resolveOne(timeout / 2)
      stopped <- gracefulStop(ref, timeout / 2)
    } yield stopped

    // Await.ready returns when the future completes, even if it failed, so a missing actor or a
    // failed stop does not throw here. It throws only if the whole timeout passes first.
    Await.ready(fut, timeout)
  }
}
