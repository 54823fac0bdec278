/*
 * Keeps one actor-backed bundle per locally owned namespace, loaded lazily from persisted metadata
 * and purged when the namespace moves away. Ownership is an immutable NamespaceOwnership held in
 * an atomic reference. Lookups read it under per-namespace and per-vnode read locks; ownership
 * changes use write locks and the object monitor. Moves run in two phases. moveNamespace or
 * moveVNode tells each affected actor to move and records a pending migration. finishMove or
 * finishMovingVNode then sends MoveComplete, installs the new ownership, purges the bundles and
 * clears the pending entry. After shutdown sets a flag, lookups fail and every loaded actor is
 * terminated.
 */
package com.firebase.core.namespace

import java.util.concurrent.atomic.{AtomicReference, AtomicBoolean}
import java.util.concurrent.locks.{ReentrantReadWriteLock, ReadWriteLock}

import akka.actor._
import akka.dispatch.ForkJoinExecutorConfigurator.AkkaForkJoinPool
import akka.dispatch.{ExecutorServiceDelegate, Dispatcher}
import akka.pattern.{ask, gracefulStop}
import akka.util.Timeout
import com.firebase.core.metadata._
import com.firebase.core.persistence.PersistenceConfig
import com.firebase.core.namespace.access.PersistentNamespaceAccessor
import com.firebase.core.namespace.cluster._
import com.firebase.core.namespace.profiler.{ProfilerQueue, Profiler, ProfilerControlMessage}
import com.firebase.core.namespace.rules.tracker.{NoOpRuleTrackerFactory, RuleTrackerFactory}
import com.firebase.core.namespace.view.BroadcastQueue
import com.firebase.core.triggers.{Publisher, TriggerQueue}
import com.firebase.core.util.{HostInfo, QualifiedHostname}
import com.firebase.core.stats.{NamespaceStats, GlobalStats}
import com.firebase.core.{NamespaceBundle, ProfilerMessenger}
import com.firebase.util.result.{Result, Error => RError, Value => RValue}
import com.google.common.cache.{CacheBuilder, CacheLoader, LoadingCache}
import com.firebase.core.security.{CredentialVerifier, CloudResourceManagerClient, SecureTokenServiceClient}
import com.firebase.util.collections.{CaseInsensitiveSingletonHashMap, ConcurrentHashMap, LimitedSizeQueue, RetryTracker}
import com.firebase.util.logging.{ErrorCondition, Logging}
import com.firebase.util.misc.{FeatureFlags, MutableProvider, ShutdownFlag}
import com.twitter.util.StorageUnit

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.collection.mutable
import scala.concurrent.{ExecutionContext, Await, Future, Promise}
import scala.util.{Try, Failure, Success}

// Manages system of specifically-namespaced actors (with concurrency, persistence, etc.)
class NamespaceActorSystem(system: ActorSystem,
                           override val hostInfo: HostInfo,
                           initialOwnership: NamespaceOwnership,
                           val persistenceConfig: PersistenceConfig,
                           createTriggerQueue: TriggerQueue.Factory,
                           createPublisher: Publisher.Factory,
                           stsClient: SecureTokenServiceClient,
                           crmClient: CloudResourceManagerClient,
                           authTokenParser: CredentialVerifier,
                           ruleTrackerFactory: RuleTrackerFactory = NoOpRuleTrackerFactory)
    extends NamespaceSystem with Logging {

  /**
   * Each change replaces the whole object through the setter below. Code that needs one stable
   * view across several calls copies it into a local first, as moveVNode does with
   * originalOwnership.
   */
  private[this] val namespaceOwnershipRef = new AtomicReference(initialOwnership)

  /**
   * Limits for every namespace's operation queue built in createNamespaceBundle: at most 100000
   * messages, or 4 GB of bytes as estimated by ThrottledMessageEstimator.
   */
  private final val MAX_MESSAGE_QUEUE_SIZE: Int = 100000
  private final val MAX_HEAP_QUEUE_BYTES: Long = StorageUnit.fromGigabytes(4).bytes

  /**
   * Every `namespaceOwnership = x` assignment in this class goes through here.
   */
  def namespaceOwnership_=(newOwnership: NamespaceOwnership): Unit =
    namespaceOwnershipRef.set(newOwnership)

  def namespaceOwnership: NamespaceOwnership =
    namespaceOwnershipRef.get()

  /**
   * Hands out one ReentrantReadWriteLock per namespace name and one per vnode. Guava creates each
   * lock on first use. No size or expiry limit is set, so a key keeps returning the same lock
   * object from then on.
   */
  private object LockManager {
    private case class NamespaceKey(key: String, readWriteLock: ReadWriteLock)
    /**
     * concurrencyLevel(10) only sizes Guava's internal segments for about ten concurrent writers;
     * it does not cap how many locks exist.
     */
    private val namespaceLockKeySet: LoadingCache[String, NamespaceKey] =
      CacheBuilder.newBuilder()
        .concurrencyLevel(10)
        .build(new CacheLoader[String, NamespaceKey] {
          override def load(key: String): NamespaceKey = NamespaceKey(key, new ReentrantReadWriteLock())
        })

    private case class VNodeKey(key: VNode, readWriteLock: ReadWriteLock)
    private val vnodeLockKeySet: LoadingCache[VNode, VNodeKey] =
      CacheBuilder.newBuilder()
        .concurrencyLevel(10)
        .build(new CacheLoader[VNode, VNodeKey] {
          override def load(key: VNode): VNodeKey = VNodeKey(key, new ReentrantReadWriteLock())
        })

    /**
      * Acquire a read lock on a namespace
      *
      * We allow higher concurrency for [[getOwner]] and [[getBundle]] by adding lock/unlock calls.
      * Attention should be paid to the logic in those locks and any deadlock/starvation issues.
      *
      * 1) There are two types of locks, read and write locks.
      * 2) Namespace lock -> VNode lock.
      * 3) [[NamespaceOwnership]] is immutable and is concurrent safe.
      *
      * Noted that while for most cases we lock before reading/modifying,
      * but for cases like [[getOwner]] and [[getBundle]], we lock before
      * reading global cache [[bundles]]. There might be a race, the
      * two cases may happen:
      *
      *  - create a new entry in cache when we have overridden [[purge()]];
      *  - get an existing entry from the persistence layer when we have
      *    completed [[finishMove()]].
      */
    def readLock[T](namespace: String)(block: => T): T = {
      // getUnchecked runs the loader above on a miss; that loader cannot fail, so no checked
      // exception has to be handled.
      val key = namespaceLockKeySet.getUnchecked(namespace)
      key.readWriteLock.readLock().lock()
      try {
        // The vnode lock is always taken inside the namespace lock. writeLockVNode takes no
        // namespace lock while it holds the vnode lock, so the order only ever runs namespace then
        // vnode.
        readLockVNodeByNamespace(namespace)(block)
      } finally {
        key.readWriteLock.readLock().unlock()
      }
    }

    /**
      * Acquire a write lock on a namespace
      */
    def writeLock[T](namespace: String)(block: => T): T = {
      val key = namespaceLockKeySet.getUnchecked(namespace)
      key.readWriteLock.writeLock().lock()
      try {
        // Even a namespace write lock takes only the vnode read lock. Writers on different
        // namespaces of one vnode therefore run in parallel, while a vnode ownership swap under
        // writeLockVNode still waits for all of them.
        readLockVNodeByNamespace(namespace)(block)
      } finally {
        key.readWriteLock.writeLock().unlock()
      }
    }

    /**
      * Acquire a read lock on a VNode if the namespace is a member
      */
    private def readLockVNodeByNamespace[T](namespace: String)(block: => T): T =
      // The vnode is looked up from the ownership current at lock time. A namespace that maps to
      // no vnode runs with only its namespace lock.
      namespaceOwnership.getVNode(namespace) match {
        case None => block
        case Some(vnode) =>
          val key = vnodeLockKeySet.getUnchecked(vnode)
          key.readWriteLock.readLock().lock()
          try {
            block
          } finally {
            key.readWriteLock.readLock().unlock()
          }
      }

    /**
      * Naked VNode write lock
      */
    def writeLockVNode[T](vnode: VNode)(block: => T): T = {
      // Used by moveVNode and reloadVNodeOwnership to swap a vnode's ownership. It waits until
      // every holder of readLock or writeLock on a namespace mapped to that vnode has left.
      val key = vnodeLockKeySet.getUnchecked(vnode)
      key.readWriteLock.writeLock().lock()
      try {
        block
      } finally {
        key.readWriteLock.writeLock().unlock()
      }
    }
  }

  /**
   * Outcome of loading a namespace: a live bundle, or a redirect because its metadata places it
   * under another domain.
   */
  sealed trait BundleInitStatus
  case class Found(bundle: NamespaceBundle) extends BundleInitStatus
  case class IncorrectRegion(correctUrl: QualifiedHostname) extends BundleInitStatus

  /**
   * Case-insensitive cache of load outcomes keyed by namespace name. The base class calls create
   * for missing keys; a None from create means readMetadata found no metadata for that name.
   */
  private class BundleManager extends CaseInsensitiveSingletonHashMap[BundleInitStatus] {
    /**
     * One shared instance is thrown both for read errors and for retry back-off. Callers therefore
     * see the same message either way; the underlying cause is only logged.
     */
    private object FailedException extends RuntimeException("Unable to fetch metadata.")
    /**
     * Records per-key failures. After a metadata read fails, create refuses that key for as long
     * as retryTracker.ok returns false.
     */
    val retryTracker = RetryTracker.empty

    override protected def create(key: String): Option[BundleInitStatus] = {
      if (retryTracker.ok(key)) {
        persistenceConfig.metadataPersistence.readMetadata(key) match {
          case Failure(t) =>
            error(s"Error reading metadata for namespace $key", t)
            retryTracker.fail(key)
            throw FailedException
          case Success(initialMetadata) =>
            // readMetadata gives an Option. None, meaning no such namespace, passes straight
            // through as None; otherwise the domain check below decides the result.
            initialMetadata.map { initialMetadata =>
              val expectedDomain = domain(initialMetadata)
              val actualDomain = hostInfo.domainInfo.externalDomain.suffix
              if (!FeatureFlags.DisableDomainCheck.value && expectedDomain != actualDomain) {
                warn(s"Request for ns: $key has incorrect domain. Current domain: $actualDomain, expected domain: $expectedDomain")
                IncorrectRegion(correctUrl = QualifiedHostname(s"https://$key.${domain(initialMetadata)}", None))
              } else {
                createNamespaceBundle(initialMetadata)
              }
            }
        }
      } else {
        throw FailedException
      }
    }

    /**
     * A view of cached values, both Found and IncorrectRegion. It never loads missing keys, so it
     * lists only namespaces already touched.
     */
    def all(): Iterable[BundleInitStatus] = {
      hash.asMap().values().asScala
    }

    override def get(key: String): Try[Option[BundleInitStatus]] = {
      // Only locally owned namespaces are loaded.
      if (namespaceOwnership.getOwner(key).isLocal)
        super.get(key)
      else
        Success(None)
    }

    /**
     * Unlike purge, this never goes through get, so it cannot load a bundle just to remove it.
     * IncorrectRegion entries are left in place, because getIfPresent yields only Found bundles.
     */
    def purgeIfPresent(key: String): Unit = {
      getIfPresent(key).foreach { bundle =>
        bundle.stats.deinit()
        super.purge(key)
      }
    }

    /**
     * Goes through get, which can load a local namespace that is not cached yet. Stats are
     * deinitialised only for Found entries, but super.purge runs regardless. finishMove calls this
     * before swapping ownership, while the namespace still counts as local, so get reaches the
     * cached bundle.
     */
    override def purge(key: String): Unit = {
      get(key).foreach { maybeFound =>
        maybeFound.foreach {
          case Found(bundle) =>
            bundle.stats.deinit()
          case _ =>
        }
      }
      super.purge(key)
    }

    def getIfPresent(key: String): Option[NamespaceBundle] = {
      hash.getIfPresent(key) match {
        case Found(bundle) =>
          Some(bundle)
        case IncorrectRegion(_) =>
          None
        // the cache returns null for absent keys
        case null =>
          None
      }
    }
  }

  private[this] val bundles = new BundleManager

  /**
   * The reply is whatever the namespace actor answers to the SetProject super-user message.
   */
  override def updateProject(nsBundle: NamespaceBundle, project: Project)(implicit context: ExecutionContext): Future[VisibleOperationResult] = {
    nsBundle.queue.send(SuperUserEnvelope(SetProject(project)))
  }

  /**
   * Priority is an explicit nssDomainOverride, then the us-central1 domain, then the region name
   * prefixed to the multi-region suffix. For example, region r gives "r." followed by that suffix.
   */
  private def domain(metadata: NamespaceMetadata): String = {
    if (!metadata.nssDomainOverride.value.isEmpty) {
      metadata.nssDomainOverride.value
    } else if (metadata.region.value == NamespaceMetadata.REGION_US_CENTRAL1) {
      hostInfo.domainInfo.usCentralDomain.suffix
    } else {
      s"${metadata.region.value}.${hostInfo.domainInfo.multiRegionDomain.suffix}"
    }
  }

  /**
   * Builds the stats, NamespaceManager, StateManager, bounded queue and the namespace actor
   * itself, then wraps the actor in a NamespaceBundle. The bundle's shutdown callback stops the
   * fbkv actor and then fires the shutdown flag.
   */
  private def createNamespaceBundle(initial: NamespaceMetadata): Found = {
    // Namespaces without a vnode get a negative id derived from the server number.
    val vnode = namespaceOwnership.getVNode(initial.namespace) match {
      case n@Some(_) => n
      // Example: server number 3 gives -1 - 3 = -4, so the id is "-4". Server number 0 gives "-1".
      // abs keeps the id negative even for a negative server number. Without a server number the
      // vnode stays None.
      case None => hostInfo.thisHost.serverNumber().map(n => (-1 - math.abs(n)).toString)
    }

    // Holds metadata shared by the manager, the actor and the profiler queue. The subscription
    // below copies later updates of the two logging flags into stats.
    val metadata = new MutableProvider(initial)
    val ns = NamespaceId(metadata.get())

    val stats = new NamespaceStats(ns, vnode,
      new AtomicBoolean(VersionedProperty.unwrapVersion(initial.logByteAllocations)),
      new AtomicBoolean(VersionedProperty.unwrapVersion(initial.logEncodingAllocations)))

    metadata.subscribe { (oldValue, value) =>
      stats.logByteAllocations.set(VersionedProperty.unwrapVersion(value.logByteAllocations))
      stats.logEncodingAllocations.set(VersionedProperty.unwrapVersion(value.logEncodingAllocations))
    }

    // stopper is only invoked from the bundle's shutdown callback at the end of this method; the
    // flag goes to NamespaceManager.
    val (shutdownFlag, stopper) = ShutdownFlag.createFlagAndStopper

    val namespaceManager = new NamespaceManager(
      stats,
      metadata,
      persistenceConfig,
      createPublisher,
      system.dispatcher,
      shutdownFlag,
      ruleTrackerFactory = ruleTrackerFactory
    )

    val stateManager = new StateManager(ns, VersionedProperty.unwrapVersion(metadata.get().state), errorCondition)
    // Bounded by both message count and estimated heap bytes, using the limits declared at the top
    // of the class.
    val opQueue = new LimitedSizeQueue(ThrottledMessageEstimator, MAX_HEAP_QUEUE_BYTES, MAX_MESSAGE_QUEUE_SIZE)

    val onDisconnectMap = OnDisconnectMap.empty(stats, namespaceManager.newDisconnectPersistence)
    // Mutable, unsynchronised map handed to the actor, which becomes its only user once created.
    val persistentConnections = mutable.Map[ActorRef, PersistentNamespaceAccessor]()
    // Shared between the actor's ProfilerQueue factory and anything that flips profiling on; it
    // starts disabled.
    val profilerEnabled = new AtomicBoolean(false)

    // The three factories are functions called later with the actor's own context, so the
    // broadcast, trigger and profiler queues are created inside the actor rather than here.
    val props1 = NamespaceActor.props(
      metadata,
      hostInfo,
      stats,
      errorCondition,
      namespaceManager,
      stateManager,
      opQueue,
      onDisconnectMap,
      persistentConnections,
      { (profiler: Profiler, context: ActorContext) => BroadcastQueue(stats, profiler, context, context.dispatcher) }: BroadcastQueue.Factory,
      createTriggerQueue: TriggerQueue.Factory,
      { context: ActorContext => ProfilerQueue(context, profilerEnabled, metadata, stsClient, stats) }: ProfilerQueue.Factory,
      stsClient,
      crmClient,
      authTokenParser
    )
    // The actor is named by ns.logName, so a second actor for the same namespace collides with any
    // instance not yet fully stopped.
    val ref = try {
      system.actorOf(props1, ns.logName)
    } catch {
      case e: InvalidActorNameException =>
        warn(s"Trying to create duplicate actor ${ns.logName}. This is likely due to a move and move back in short succession")
        // Stop the existing actor and wait for it before creating the new one.
        implicit val ctx = system.dispatcher
        // Finding the old actor and stopping it each get 1 second, and the combined wait is capped
        // at 2 seconds. Await.ready does not rethrow a failed lookup or stop; it throws only if
        // neither finishes within those 2 seconds.
        val shutDownFut = system.actorSelection(system / ns.logName).resolveOne(1.second) flatMap { ref =>
          gracefulStop(ref, 1.second) map { stopped =>
            stopped
          }
        }
        Await.ready(shutDownFut, 2.seconds)
        system.actorOf(props1, ns.logName)
    }

    val queue = new NamespaceQueue(ref, stats)

    // Each call resolves the actor's "profiler" child again, allowing 1 second to find it and 30
    // seconds for the ask. A failure in either surfaces as a failed Future.
    val profilerMessenger = new ProfilerMessenger {
      implicit val timeout = Timeout(30.seconds)

      def apply(msg: ProfilerControlMessage)(implicit localCtx: ExecutionContext): Future[VisibleOperationResult] = {
        system.actorSelection(ref.path / "profiler").resolveOne(1.second) flatMap { profilerActor =>
          (profilerActor ? msg).mapTo[VisibleOperationResult]
        }
      }
    }

    Found(new NamespaceBundle(stats, queue, metadata, profilerMessenger, (_: Unit) => {
      namespaceManager.shutdownFbkvActor()
      stopper(())
    }))
  }

  /**
   * A single instance is shared by this system and every StateManager and NamespaceActor created
   * in createNamespaceBundle.
   */
  override val errorCondition: ErrorCondition = new ErrorCondition()

  /**
   * No backend name counts as valid. The metadata write runs synchronously under the namespace
   * write lock. Persistence exceptions come back as an InternalError value inside a successful
   * Future, not as a failed Future.
   */
  override def createMetadata(namespace: String, options: NamespaceCreationOptions): Future[Result[VisibleOperationFailure, NamespaceMetadata]] = {
    val persistenceBackendExists = options.persistenceBackend match {
      case None => true
      case Some(persistenceBackend) => persistenceConfig.dataPersistenceExists(persistenceBackend)
    }

    if (persistenceBackendExists) {
      LockManager.writeLock(namespace) {
        persistenceConfig.metadataPersistence.createMetadata(namespace, options) match {
          case Success(md) => Future.successful(RValue(md))
          case Failure(t) => Future.successful(RError(InternalError(t.getMessage)))
        }
      }
    } else {
      Future.successful(RError(InvalidParameters("Invalid persistence name")))
    }
  }

  /**
   * Read without the monitor by the lookup methods, and written only inside shutdown's
   * synchronized block; volatile makes the write visible to them.
   */
  @volatile private var shuttingDown = false

  /**
   * A failure from bundles.get, a metadata read error or retry back-off, becomes a failed Future.
   * IncorrectRegion is reported as None here, while getOwner turns it into a redirect.
   */
  override def getBundle(namespace: String): Future[Option[NamespaceBundle]] = {
    Future.fromTry {
      if (shuttingDown) {
        Failure(new NamespaceActorShutdownInProgressException)
      } else {
        LockManager.readLock(namespace) {
          bundles.get(namespace).map {
            case Some(Found(bundle)) => Some(bundle)
            case Some(IncorrectRegion(_)) => None
            case None => None
          }
        }
      }
    }
  }

  /**
   * Unlike getBundle, this throws directly rather than returning a failure. It lists only Found
   * bundles already cached.
   */
  override def getBundles(): Iterable[NamespaceBundle] = {
    if (shuttingDown) {
      throw new NamespaceActorShutdownInProgressException
    } else {
      bundles.all().collect { case Found(bundle) => bundle }
    }
  }

  /**
   * Sorted ascending by concurrent count, with each entry wrapped in its own single-key map.
   * Example: a with 5 and b with 2 gives [Map(b -> 2), Map(a -> 5)].
   */
  def dumpNamespacesByConcurrentsCount(): Future[Array[Map[String, Int]]] = {
    val results = bundles.all().collect {
      case Found(bundle) =>
        bundle.ns.logName -> bundle.stats.totalConcurrents
    }.toArray.sortBy(_._2).map { case (k, v) => Map(k -> v) }

    Future.successful(results)
  }

  /**
   * Only a Local owner triggers a bundle load or the shutdown check. Remote, and any other,
   * ownership states come back unchanged even during shutdown.
   */
  override def getOwner(ns: String): Future[RequestOwnershipState] = {
    LockManager.readLock(ns) {
      namespaceOwnership.getOwner(ns) match {
        case local: Local =>
          if (shuttingDown) {
            Future.failed(new NamespaceActorShutdownInProgressException)
          } else {
            Future.fromTry(bundles.get(ns).map {
              case Some(Found(bundle)) => LocalRequest(local, Some(bundle))
              case Some(IncorrectRegion(correctUrl)) => OutOfRegionRequest(correctUrl)
              case None => LocalRequest(local, None)
            })
          }
        case x: RequestOwnershipState => Future.successful(x)
      }
    }
  }

  override def clusterHash: String = namespaceOwnership.clusterHash

  override def vnodeMappingHash: String = namespaceOwnership.vnodeMappingHash

  override def overridesMappingHash: String = namespaceOwnership.overridesMappingHash

  def invalidateOwner(ns: String): Unit = {
    // No locks on this path
    namespaceOwnership.invalidate(ns)
  }

  /**
   * Runs under the object monitor, like the other ownership reloads and moveVNode, so it cannot
   * interleave with them. The `return` calls inside the closures exit this method.
   */
  override def reloadAllOwnership(expectedHash: String): OwnershipResult = {
    synchronized {
      // We can't reload while migrations are pending.
      pendingOverrideMigration.get().foreach(t => return GeneralOwnershipError(s"Unable to reload ownership with pending migration: ${t.description}"))
      pendingVNodeMigration.headOption.foreach { case (vnode, _) => return GeneralOwnershipError(s"Unable to reload ownership with pending move of vnode: $vnode") }

      val currentHash = clusterHash
      // Already at the expected hash: nothing is reloaded and the current hash is reported.
      if (currentHash == expectedHash) {
        OwnershipUpdated(currentHash)
      } else {
        namespaceOwnership.reloadAllOwnership(expectedHash, persistenceConfig.clusterPersistence) match {
          case None =>
            GeneralOwnershipError("unable to reload ownership")
          case Some(newOwnership) =>
            namespaceOwnership = newOwnership
            OwnershipUpdated(namespaceOwnership.clusterHash)
        }
      }
    }
  }

  /**
   * The current hash may equal either the expected old hash or the expected new one. A repeated
   * call after success therefore reloads again and succeeds if the reloaded hash still matches.
   */
  override def reloadOverrideOwnership(ns: String, expectedCurrentHash: String, expectedNewHash: String): OwnershipResult = {
    synchronized {
      val currentHash = clusterHash
      if (expectedCurrentHash != currentHash && expectedNewHash != currentHash) {
        // We're not at the hash the caller expected to migrate from.
        return CurrentHashMismatch(expectedCurrentHash, currentHash)
      }

      // Captured before the reload so the local-to-remote check below compares old and new owners.
      val currentOwnership = namespaceOwnership.getOwner(ns)

      def doReload: OwnershipResult = {
        val newOwnership = namespaceOwnership.reloadOverride(ns, persistenceConfig.clusterPersistence)
        val newOwnershipHash = newOwnership.clusterHash
        // Check if we got the new ownership we expected to get.
        if (newOwnershipHash != expectedNewHash) {
          FutureHashMismatch(expectedNewHash, newOwnershipHash)
        } else {
          // A local namespace may not lose ownership through this path. Moving it away goes
          // through moveNamespace and finishMove, which purge the bundle before installing the new
          // ownership.
          val needsShutdown = currentOwnership.isLocal && !newOwnership.getOwner(ns).isLocal
          if (needsShutdown) {
            InvalidTransition(ns)
          } else {
            namespaceOwnership = newOwnership
            OwnershipUpdated(newOwnershipHash)
          }
        }
      }

      if (currentOwnership.isLocal) {
        // Hold the namespace write lock while reloading a locally owned namespace.
        LockManager.writeLock(ns) {
          doReload
        }
      } else {
        doReload
      }
    }
  }

  /**
   * transitionPersistenceFuture completes once updateVNode has been persisted. bundlesToPurge are
   * the bundles sent MoveComplete in finishMovingVNode. promiseToComplete is the barrier passed to
   * the moved ownership, which finishMovingVNode releases.
   */
  case class VNodeMigrationState(transitionPersistenceFuture: Future[Unit],
                                 bundlesToPurge: List[NamespaceBundle],
                                 promiseToComplete: Promise[Unit])
  /**
   * An entry exists from the start of moveVNode until every MoveComplete in finishMovingVNode
   * succeeds; reloadAllOwnership refuses to run while any entry remains.
   */
  private val pendingVNodeMigration: scala.collection.concurrent.Map[VNode, VNodeMigrationState] = new ConcurrentHashMap()
  /**
   * Holds at most one override transition. moveNamespace sets it and finishMove clears it with
   * compareAndSet once the namespace has been purged.
   */
  private val pendingOverrideMigration: AtomicReference[Option[NamespaceOwnershipTransition]] = new AtomicReference(None)

  /**
   * First phase of an override move: asks the local namespace actor to move and marks the move as
   * pending. The new ownership is only installed later by finishMove.
   */
  override def moveNamespace(expectedCurrentHash: String, transition: NamespaceOwnershipTransition)(implicit ctx: ExecutionContext): Future[OwnershipResult] = {
    val currentHash = clusterHash
    if (expectedCurrentHash != currentHash) {
      // We're not at the hash the caller expected to migrate from.
      OwnershipResult.resultToFuture(CurrentHashMismatch(expectedCurrentHash, currentHash))
    } else {
      // Figure out who should be the new owner when this is all over.
      getOwner(transition.namespace).transformWith {
        case Success(ownershipState) =>
          ownershipState match {
            case LocalRequest(_, maybeBundle) =>
              maybeBundle match {
                case Some(bundle) =>
                  // Adding or replacing an override targets its new host. Removing one falls back
                  // to the hash-based owner.
                  val newOwner = transition match {
                    case AddHostOverride(_, newHost) => newHost
                    case ReplaceHostOverride(_, _, newHost) => newHost
                    case RemoveHostOverride(ns, _) => namespaceOwnership.getHashBasedOwner(ns)
                  }

                  GlobalStats.logNamespaceMoveStarted()
                  val result: Future[OwnershipResult] =
                    bundle.queue.send(SuperUserEnvelope(MoveNamespace(transition, newOwner))) map {
                      // Only OperationSuccess with an empty string is a plain success. The
                      // reloaded ownership here is used just to report its hash; it is not
                      // installed into namespaceOwnership.
                      case OperationSuccess("") =>
                        val newOwnership = namespaceOwnership.reloadOverride(transition.namespace, persistenceConfig.clusterPersistence)
                        val newOwnershipHash = newOwnership.clusterHash
                        OwnershipUpdated(newOwnershipHash)
                      case OperationSuccess(other: AnyRef) =>
                        OperationFailed(InternalError(s"Received success with unknown value: $other"))
                      case failure: VisibleOperationFailure =>
                        OperationFailed(failure)
                      // A NamespaceMoved reply naming the owner we computed means an earlier
                      // identical move already went through, so it counts as success. Any other
                      // target is reported as AlreadyMoving.
                      case moved: NamespaceMoved =>
                        val moveTarget = moved.newOwner
                        val domainInfo = moved.domainInfo
                        // if moved to where we expected, return complete
                        if (moveTarget == newOwner) {
                          val newOwnership = namespaceOwnership.reloadOverride(transition.namespace, persistenceConfig.clusterPersistence)
                          val newOwnershipHash = newOwnership.clusterHash
                          OwnershipUpdated(newOwnershipHash)
                        } else {
                          AlreadyMoving(domainInfo.qualify(moveTarget))
                        }
                    }

                  // Tell the data persistence layer to stop sending operations. Move
                  // in progress.
                  bundle.stopDataPersistence()

                  // Flag that we need an override ownership update for this namespace.
                  pendingOverrideMigration.get match {
                    case None =>
                      pendingOverrideMigration.set(Some(transition))
                    // A different pending transition is only logged; the existing one is kept.
                    case Some(t) if t != transition =>
                      error(s"Starting move with a pending override migration: ${t.description}")
                    case _ =>
                  }

                  // The returned future is the actor's reply. Data persistence has already been
                  // stopped and the pending flag set, even if that reply later reports a failure.
                  result
                case None =>
                  OwnershipResult.resultToFuture(NonExistentNamespace(transition.namespace))
              }
            case OutOfRegionRequest(correctUrl, _) =>
              OwnershipResult.resultToFuture(OutOfRegionNamespace(transition.namespace, correctUrl.fqdn))
            case otherwise =>
              OwnershipResult.resultToFuture(NonLocalNamespace(transition.namespace, otherwise.qualifiedHostname))
          }
        // getOwner fails during shutdown or on a metadata error. Either way the caller receives a
        // successful Future holding OperationFailed.
        case Failure(e) =>
          Future.successful(OperationFailed(InternalError(s"Unable to get owner for ${transition.namespace}. Encountered error: $e")))
      }
    }
  }

  /**
   * First phase of a vnode move. Ownership is switched at once, with the new owner held back by
   * newOwnerReloadBarrier until finishMovingVNode completes it. Every loaded namespace of the
   * vnode is then told to move. Only when all agree is the new assignment persisted, which
   * completes transitionPersistedPromise.
   */
  def moveVNode(assignment: VNodeBinding)(implicit ctx: ExecutionContext): Future[OwnershipResult] = {
    val vnode = assignment.vnode
    val newOwner = assignment.nss

    val newOwnerReloadBarrier = Promise[Unit]()
    val transitionPersistedPromise = Promise[Unit]()

    synchronized {
      // The pre-move view, used below to find which loaded namespaces belong to the vnode.
      val originalOwnership = namespaceOwnership

      namespaceOwnership.ownershipOfVNode(vnode) match {
        case None =>
          OwnershipResult.resultToFuture(UnknownVNode(vnode))
        // This host no longer owns the vnode. If a move from here is pending, ownershipOfVNode
        // already names its target, so a repeat request for that same target waits on the earlier
        // persistence and reports the hash captured now.
        case Some(ownershipState) if ownershipState.nss != hostInfo.thisHost =>
          pendingVNodeMigration.get(vnode) match {
            case None =>
              OwnershipResult.resultToFuture(NonLocalVNode(vnode, ownershipState.toZoneOwnershipState(hostInfo).qualifiedHostname))
            case Some(VNodeMigrationState(transitionPersistenceFuture, _, _)) =>
              // If the vnode is pendingMigration to the newOwner and we receive another migration request,
              // we can wait on the promise to be completed and return success.

              if (ownershipState.nss == newOwner) {
                // complete the future when the promise is completed
                val hash = namespaceOwnership.clusterHash
                transitionPersistenceFuture.map { _ => OwnershipUpdated(hash) }
              } else {
                error(s"Unexpected vnode ownership state: $ownershipState")
                OwnershipResult.resultToFuture(GeneralOwnershipError(s"Unexpected ownership state"))
              }
          }
        case Some(_) =>
          info(s"Starting move of vnode $vnode to ${newOwner.name}")

          // Lock this vnode for writing while its ownership is switched.
          LockManager.writeLockVNode(vnode) {
            // Update our ownership to claim the vnode has moved, held back by the reload barrier.
            namespaceOwnership = originalOwnership.moveVNode(vnode, newOwner, newOwnerReloadBarrier.future)

            // The entry is registered together with the ownership switch, before bundles are
            // known, so a concurrent duplicate request already sees a pending migration. It is
            // rewritten below with the bundle list.
            pendingVNodeMigration.put(vnode, VNodeMigrationState(transitionPersistedPromise.future, List.empty, newOwnerReloadBarrier))
          }

          // Find the loaded namespaces that belong to this vnode.
          val relevantBundles = bundles.all().collect {
            case Found(bundle) => bundle
          }.filter(b => originalOwnership.getVNode(b.namespace).contains(vnode)).toList

          pendingVNodeMigration.put(vnode, VNodeMigrationState(transitionPersistedPromise.future, relevantBundles, newOwnerReloadBarrier))

          info(s"Sending move messages for vnode $vnode to namespace actors.")

          // Wait for all the actors to give us an update
          val moveResponses = relevantBundles.map { bundle =>
            // Every actor gets the same ReassignVNode message naming the new owner.
            val msg = SuperUserEnvelope(MoveNamespace(ReassignVNode(vnode, newOwner), newOwner))

            // Replies are normalised: unknown successes and thrown exceptions both become
            // InternalError values, so Future.sequence below always completes successfully.
            val response = bundle.queue.send(msg).map {
              case OperationSuccess("") =>
                OperationSuccess("")
              case OperationSuccess(other: AnyRef) =>
                InternalError(s"Received success with unknown value: $other")
              case other =>
                other
            }.recover {
              case e: Throwable =>
                error(s"Encountered unexpected exception sending a move message", e)
                InternalError(e.getMessage)
            }

            // Stop datapersistence for this bundle, the bundle is being moved somewhere else.
            bundle.stopDataPersistence()
            response.map(bundle.namespace -> _)
          }

          // Wait for all the namespaces to finish syncing up to this point. Fail if we cant get any of them in the right state
          Future.sequence(moveResponses).map { results =>
            // If any namespace fails, MoveFailures is returned and transitionPersistedPromise is
            // never completed. finishMovingVNode then keeps answering that the transition has not
            // been persisted.
            val (successes, failures) = results.partition(_._2.isInstanceOf[OperationSuccess])

            failures match {
              case _ :: _ =>
                // We failed to move from the view of one or more namespaces. Fail the whole thing
                error(s"While moving vnode $vnode we got the following failures: $failures")
                MoveFailures(failures)
              case Nil =>
                info(s"Got responses from namespace actors, writing transition for vnode $vnode")
                persistenceConfig.clusterPersistence.updateVNode(vnode, hostInfo.thisHost, newOwner) match {
                  case Success(_) =>
                    transitionPersistedPromise.success(())
                    OwnershipUpdated(namespaceOwnership.clusterHash)
                  case Failure(t) =>
                    error(s"Error persisting assignment of $vnode to ${newOwner.name}.", t)
                    // tryFailure rather than failure, so completing an already-completed promise
                    // does not throw.
                    transitionPersistedPromise.tryFailure(t)
                    PersistenceError(assignment, t)
                }
            }
          }
      }
    }
  }

  /**
   * Brings this host's view of one vnode in line with the persisted assignment, optionally
   * refreshing overrides first. It refuses while the vnode is local to a host that is not the
   * expected new owner, or while a migration is still pending.
   */
  def reloadVNodeOwnership(assignment: VNodeBinding, overridesMappingHash: Option[String]): OwnershipResult = {
    val vnode = assignment.vnode
    val expectedNewOwner = assignment.nss
    synchronized {
      // Reload overrides to get latest namespace -> vnode map
      overridesMappingHash.withFilter(_ != namespaceOwnership.overridesMappingHash).foreach { expectedHash =>
        namespaceOwnership.reloadAllOverrides(expectedHash, persistenceConfig.clusterPersistence).foreach {
          reloadedOwnership =>
            namespaceOwnership = reloadedOwnership
        }
      }
      namespaceOwnership.ownershipOfVNode(vnode) match {
        case None => UnknownVNode(vnode)
        // A vnode still local here is fine only if this host is the expected owner; anything else
        // would drop a local vnode without a move.
        case Some(state) if state.toZoneOwnershipState(hostInfo).isLocal =>
          // Vnode is locally owned. If the current host was expected to be losing ownership then error as transition invalid
          if (expectedNewOwner == hostInfo.thisHost) {
            OwnershipUpdated(namespaceOwnership.clusterHash)
          } else {
            InvalidTransition(s"can't reload ownership of local vnode $vnode")
          }
        case Some(state) if state.isPendingMigration =>
          // Vnode is pending migration. Fail with invalid transition.
          InvalidTransition(s"can't reload ownership of vnode $vnode before completing pending migration to ${state.nss.name}")
        case Some(_) =>
          // Vnode is not local to this host. Reload from the cluster persistence. If we were expecting local, then error
          if (expectedNewOwner == hostInfo.thisHost && overridesMappingHash.exists(_ != namespaceOwnership.overridesMappingHash)) {
            GeneralOwnershipError(s"can't take ownership of vnode $vnode because our view of overrides is inconsistent")
          } else {
            // Take write lock at the end.
            val newOwnership = namespaceOwnership.reloadVNodeOwner(vnode, persistenceConfig.clusterPersistence)
            val newOwner = newOwnership.ownershipOfVNode(vnode).map(_.nss)
            // newOwner is None when the reloaded view no longer knows the vnode; contains then
            // fails and an error is returned.
            if (!newOwner.contains(expectedNewOwner)) {
              GeneralOwnershipError(s"Expected $vnode to be owned by $expectedNewOwner, but got $newOwner")
            } else {
              LockManager.writeLockVNode(vnode) {
                namespaceOwnership = newOwnership
              }
              info(s"Reloaded ownership. vnode $vnode is now owned by $expectedNewOwner")
              OwnershipUpdated(newOwnership.clusterHash)
            }
          }
      }
    }
  }

  /**
   * Second phase of a vnode move. After the transition is persisted it releases the reload barrier
   * and finalises ownership. It then sends MoveComplete to each bundle recorded by moveVNode,
   * purging each one that acknowledges. The pending entry is removed only when every bundle
   * succeeds.
   */
  def finishMovingVNode(assignment: VNodeBinding)(implicit ctx: ExecutionContext): Future[OwnershipResult] = {
    val vnode = assignment.vnode
    val newHost = assignment.nss
    val vnodeMigrationState = pendingVNodeMigration.get(assignment.vnode)
    vnodeMigrationState match {
      case Some(VNodeMigrationState(transitionPersistenceFuture, bundlesToPurge, promiseToComplete)) =>
        // The value of an uncompleted future is None. This happens while the actors are still
        // replying, or when moveVNode stopped on actor failures.
        transitionPersistenceFuture.value match {
          case None =>
            val errMsg = s"can't finish moving vnode $vnode, because the transition has not been persisted."
            info(errMsg)
            OwnershipResult.resultToFuture(GeneralOwnershipError(errMsg))
          case Some(Failure(_)) =>
            val errMsg = s"can't finish moving vnode $vnode, because we failed to persist the transition. Recommend restarting."
            info(errMsg)
            OwnershipResult.resultToFuture(GeneralOwnershipError(errMsg))
          case Some(Success(_)) =>
            // Release the barrier the moved ownership is waiting on.
            promiseToComplete.trySuccess(())
            synchronized {
              // A `return` inside synchronized leaves this method with the error. The pending
              // entry stays, so the call can be retried.
              Try {
                namespaceOwnership = namespaceOwnership.finishVNodeMove(vnode, newHost)
              } match {
                case Failure(t) =>
                  return Future.successful(GeneralOwnershipError(t.getMessage))
                case Success(_) =>
              }
            }

            info(s"Sending MoveComplete messages.")
            // A bundle is purged only after its actor acknowledges MoveComplete with
            // DEFAULT_SUCCESS. The purge runs under the namespace write lock, so it cannot race a
            // getBundle or getOwner on the same name.
            val resultFutures: Iterable[Future[(String, VisibleOperationResult)]] = bundlesToPurge.map { bundle =>
              val ns = bundle.namespace
              bundle.queue.send(SuperUserEnvelope(MoveComplete)).map {
                case OperationResult.DEFAULT_SUCCESS =>
                  // Purge the actor after it is finished with the move.
                  LockManager.writeLock(ns) {
                    bundles.purgeIfPresent(ns)
                  }
                  OperationResult.DEFAULT_SUCCESS
                case x: OperationFailure =>
                  x
                case unknownResult =>
                  InternalError(s"Received unexpected operation result $unknownResult from nsactor for $ns.")
              }.recover {
                case e: Throwable =>
                  error(s"Encountered unexpected exception sending a MoveComplete message", e)
                  InternalError(e.getMessage)
              }.map(ns -> _)
            }

            // On any failure the pending entry is kept with its full list, so a later call resends
            // MoveComplete to every bundle in it.
            Future.sequence(resultFutures).map { results =>
              val (successes, failures) = results.partition {
                case (_, OperationResult.DEFAULT_SUCCESS) => true
                case _ => false
              }

              if (failures.nonEmpty) {
                CompleteMoveFailures(failures.toList)
              } else {
                pendingVNodeMigration.remove(vnode)
                info(s"Successfully finished move of vnode $vnode to ${newHost.name}")
                OwnershipUpdated(namespaceOwnership.clusterHash)
              }
            }
        }
      case None =>
        // With no pending entry, a vnode already assigned to the target means an earlier finish
        // succeeded, so the repeat reports success.
        if (namespaceOwnership.ownershipOfVNode(vnode).contains(VNodeAssigned(assignment.nss)) ) {
          // The vnode is already assigned to the target host, so report success.
          OwnershipResult.resultToFuture(OwnershipUpdated(namespaceOwnership.clusterHash))
        } else {
          val errMsg = s"can't finish moving vnode $vnode, because it isn't currently being migrated."
          info(errMsg)
          OwnershipResult.resultToFuture(GeneralOwnershipError(errMsg))
        }
    }
  }

  /**
   * Second phase of an override move. It checks hashes, reloads the override, sends MoveComplete,
   * and only then purges the bundle and installs the new ownership under the namespace write lock.
   */
  override def finishMove(ns: String, expectedCurrentHash: String, expectedNewHash: String)(implicit ctx: ExecutionContext): Future[OwnershipResult] = {
    val currentHash = clusterHash
    // If we're already at the new hash we expected, this is a duplicated call.
    if (expectedNewHash == currentHash) {
      OwnershipResult.resultToFuture(OwnershipUpdated(currentHash))
    }
    else if (expectedCurrentHash != currentHash) {
      // We're not at the hash the caller expected to migrate from.
      OwnershipResult.resultToFuture(CurrentHashMismatch(expectedCurrentHash, currentHash))
    } else {
      getOwner(ns).transformWith {
        case Success(ownershipState) =>
          ownershipState match {
            case LocalRequest(_, maybeBundle) =>
              maybeBundle match {
                case Some(bundle) =>
                  // Computed now but installed only after the actor acknowledges. A hash other
                  // than the expected one stops the move before MoveComplete is sent.
                  val newOwnership = namespaceOwnership.reloadOverride(ns, persistenceConfig.clusterPersistence)
                  val newOwnershipHash = newOwnership.clusterHash
                  // Check if we got the new ownership we expected to get.
                  if (newOwnershipHash != expectedNewHash) {
                    OwnershipResult.resultToFuture(FutureHashMismatch(expectedNewHash, newOwnershipHash))
                  } else {
                    bundle.queue.send(SuperUserEnvelope(MoveComplete)).map {
                      case OperationResult.DEFAULT_SUCCESS =>
                        // The purge comes before the swap, while the namespace is still local, so
                        // BundleManager.get reaches the cached bundle and its stats are
                        // deinitialised.
                        LockManager.writeLock(ns) {
                          bundles.purge(ns)
                          namespaceOwnership = newOwnership

                          pendingOverrideMigration.get match {
                            // compareAndSet clears the flag only if it still holds this same
                            // transition.
                            case some @ Some(t) if t.namespace == ns => pendingOverrideMigration.compareAndSet(some, None)
                            case None => error(s"Missing pendingOverrideMigration for namespace: $ns")
                            case Some(t) => error(s"Expected pendingOverrideMigration for namespace: $ns, got: ${t.description}")
                          }

                          GlobalStats.logNamespaceMoveFinished()
                          OwnershipUpdated(newOwnershipHash)
                        }
                      case OperationSuccess(other: AnyRef) =>
                        OperationFailed(InternalError(s"Received success with unknown value: $other. Probably need to restart"))
                      case failure: VisibleOperationFailure =>
                        OperationFailed(failure)
                      // The actor reports it is already moving elsewhere, so the destination it
                      // names is returned as AlreadyMoving.
                      case moved: NamespaceMoved =>
                        AlreadyMoving(moved.domainInfo.qualify(moved.newOwner))
                    }
                  }
                case None =>
                  OwnershipResult.resultToFuture(NonExistentNamespace(ns))
              }
            case OutOfRegionRequest(correctUrl, _) =>
              OwnershipResult.resultToFuture(OutOfRegionNamespace(ns, correctUrl.fqdn))
            case otherwise =>
              OwnershipResult.resultToFuture(NonLocalNamespace(ns, otherwise.qualifiedHostname))
          }
        case Failure(e) =>
          Future.successful(OperationFailed(InternalError(s"Unable to get owner. Encountered error: $e")))
      }
    }
  }

  override def toString(): String = {
    s"ActorSystem ${system.name} running"
  }

  /**
   * Reaches the default dispatcher's private executorService by reflection and registers gauges on
   * its fork-join pool. Constructing this class requires a Dispatcher backed by AkkaForkJoinPool;
   * any other setup makes a cast throw and construction fails.
   */
  private def registerForMetrics(): Unit = {
    val dispatcher = system.dispatcher.asInstanceOf[Dispatcher]
    val execServiceMethod = dispatcher.getClass.getDeclaredMethod("executorService")
    // The executor service is not publicly accessible, so open it up reflectively.
    execServiceMethod.setAccessible(true)

    val executorService = execServiceMethod.invoke(dispatcher)
      .asInstanceOf[ExecutorServiceDelegate]
    val forkJoinPool = executorService.executor.asInstanceOf[AkkaForkJoinPool]
    assume(forkJoinPool != null)
    GlobalStats.addForkJoinActiveThreadCountGauge(forkJoinPool.getActiveThreadCount)
    GlobalStats.addForkJoinRunningThreadCountGauge(forkJoinPool.getRunningThreadCount)
    GlobalStats.addForkJoinQueueTaskCountGauge(forkJoinPool.getQueuedTaskCount)
    GlobalStats.addForkJoinPoolSizeGauge(forkJoinPool.getPoolSize)
    GlobalStats.addForkJoinQueueSubmissionCountGauge(forkJoinPool.getQueuedSubmissionCount)
    GlobalStats.addForkJoinStealCountGauge(forkJoinPool.getStealCount)
  }

  // Runs during construction, after every field declared above has been initialised.
  registerForMetrics()

  /**
   * The responder receives this system and is subscribed to every DeadLetter event published on
   * the actor system's event stream.
   */
  val deadLetterActor: ActorRef = system.actorOf(Props(classOf[DeadLetterResponder], this))
  system.eventStream.subscribe(deadLetterActor, classOf[DeadLetter])

  /**
   * The monitor and flag make this run at most once; later calls do nothing. Only actors of Found
   * bundles already cached are handed to Terminator; lookups begin failing as soon as the flag is
   * set.
   */
  def shutdown(shutdownTimeout: FiniteDuration): Unit = {
    synchronized {
      // Do this under a lock since we can only kill the system once.
      if (!shuttingDown) {
        shuttingDown = true
        val all = bundles.all().collect { case Found(bundle) => bundle.queue.ref }
        Terminator.terminate(system, all, shutdownTimeout)
      }
    }
  }
}
