/*
 * Decides which host serves a namespace and keeps this host's set of loaded bundles in step with
 * the stored routing config. A request first checks the shared annealing state for a loaded
 * bundle, then the config's owner, then cached metadata, and finally asks the annealing actor to
 * create a bundle. Routing-config reloads read the config off the calling thread and hand any
 * newer version to the same actor, which owns changes to the state that the rest of this class
 * reads through a view. Ownership moves and overrides are refused. A one-way shutdown flag makes
 * later lookups and purges fail.
 */
package com.firebase.core.namespace.annealing

import java.time.{Clock, Duration => jDuration}
import java.util.concurrent.atomic.{AtomicBoolean, AtomicReference}

import akka.actor._
import com.firebase.core.NamespaceBundle
import com.firebase.core.metadata.{NamespaceCreationOptions, NamespaceMetadata, Project}
import com.firebase.core.namespace.FirebaseActorSystem.NamespaceActorShutdownInProgressException
import com.firebase.core.namespace.cluster._
import com.firebase.core.namespace._
import com.firebase.core.persistence.{JsonPersistenceConfig, MetadataPersistenceLayer}
import com.firebase.core.util.HostInfo
import com.firebase.util.collections.ConcurrentBlacklist
import com.firebase.util.logging.{ErrorCondition, Logging}
import com.firebase.util.result.{Result, Error => RError, Value => RValue}
import com.google.common.cache.{CacheBuilder, CacheLoader}

import scala.concurrent.duration.{Duration, _}
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.{Failure, Success, Try}

class AnnealingNamespaceSystem(system: ActorSystem,
                               override val hostInfo: HostInfo,
                               val persistenceConfig: JsonPersistenceConfig,
                               bundleFactory: NamespaceBundleFactory,
                               handoffClient: HandoffClient,
                               metadataCacheDuration: FiniteDuration)(implicit ctx: ExecutionContext) extends NamespaceSystem with Logging {
  private val clock = Clock.systemUTC()
  private val shuttingDown = new AtomicBoolean()
  /**
   * The routing config is read synchronously at construction, so a failed read throws here and the
   * system is never built. The initial reload promise is already completed with EMPTY, so reload
   * waiters do not block before the first real reload.
   */
  private val state = new ClusterAnnealingState({
    val rc = persistenceConfig.routingReader.read().get
    AnnealingRoutingConfigState(rc, Promise.successful(ReloadStatus.EMPTY), hostInfo)
  })
  private val metadataCache = MetadataCache.build(persistenceConfig.metadataPersistence, metadataCacheDuration)

  // Dead letters from the whole actor system go to a responder that is given this instance.
  system.eventStream.subscribe(system.actorOf(Props(classOf[DeadLetterResponder], this)), classOf[DeadLetter])

  import AnnealingActor._

  private val annealingActor = {
    val props = Props(classOf[AnnealingActor], bundleFactory, handoffClient, state, hostInfo)
    system.actorOf(props)
  }

  /**
   * The body is by-name, so when shutdown has begun it is never evaluated and no message reaches
   * the actor.
   */
  private def checkShutdown[T](func: => Future[T]): Future[T] = {
    if (shuttingDown.get()) {
      Future.failed(NamespaceActorShutdownInProgressException)
    } else {
      func
    }
  }

  private val view: ClusterAnnealingStateView = state

  /**
   * Order matters: a bundle already loaded here wins even if the config now names another owner.
   * Only a namespace this host owns without a bundle costs a metadata read. Missing metadata
   * yields a local request with no bundle, and only an in-region namespace with metadata makes the
   * actor build a bundle.
   */
  override def getOwner(ns: String): Future[RequestOwnershipState] = checkShutdown {
    view.get(ns) match {
      case None =>
        val owner = view.configState.getOwner(ns)
        if (owner != hostInfo.thisHost) {
          Future.successful(NonLocal(owner, hostInfo.domainInfo))
        } else {
          metadataCache.get(ns) match {
            case Failure(t) =>
              error(s"Metadata get for namespace $ns failed", t)
              Future.failed(t)
            case Success(None) =>
              Future.successful(LocalRequest(Local(hostInfo), None))
            case Success(Some(md)) =>
              maybeOutOfRegion(md, hostInfo, clock) match {
                case Some(oor) => Future.successful(oor)
                case _ =>
                  val prom = Promise[RequestOwnershipState]()
                  annealingActor ! NewBundle(md, prom)
                  prom.future
              }
          }
        }
      case bundle => Future.successful(LocalRequest(Local(hostInfo), bundle))
    }
  }

  val annealingSystem = new AnnealingSystem {

    // Keyed by cluster version, so a repeated hint for the same version is dropped while the entry
    // lasts. Hints without a version all share key 0.
    private val reloadCoolingDown = new ConcurrentBlacklist[Int](1.second)
    // Holds the outer future of the latest reload that was actually attempted, so preemption
    // handling can wait for it.
    private val mostRecentReload = new AtomicReference[Future[Future[ReloadStatus]]](Future.successful(Future.successful[ReloadStatus](ReloadStatus.EMPTY)))

    override def version: Int = view.configState.version

    override def reloadHint(clusterVersion: Option[Int], preempted: Option[String], justification: => String): Unit = {
      def reloadHintFields = s"reloadHint($clusterVersion) for $justification"
      // reload only if our version is older
      if (clusterVersion.forall(_ > view.configState.version) && reloadCoolingDown.addIfAbsent(clusterVersion.getOrElse(0))) {
        reload(clusterVersion, caller = reloadHintFields)
      }

      // when we are preempted, wait for the most recent reload, then purge the namespace if we still hold it.
      preempted foreach { ns =>
        // Uses whichever reload was most recent when the hint arrived, and waits only for the
        // outer future, not the inner status.
        mostRecentReload.get() onComplete { _ =>
          if (view.get(ns).isDefined) {
            purgeBundle(ns) onComplete {
              case Success(_) => info(s"purge $ns after preemption, $justification, succeeded")
              // This failure is ignored without logging, unlike any other purge failure.
              case Failure(_: IllegalStateException) => //pass
              case Failure(e) => error(s"purge $ns after preemption, $justification, unexpected failure", e)
            }
          }
        }
      }
    }

    override def reloadFut(clusterVersion: Int): Future[Future[ReloadStatus]] = reload(Some(clusterVersion), caller = s"reloadFut($clusterVersion)")

    override def reloadStatus(): Future[ReloadStatus] = {
      val prom = Promise[ReloadStatus]()
      annealingActor ! GetStatus(prom)
      prom.future
    }

    // Versions are checked twice: before reading, against the caller's target, and after reading,
    // against the state at that time, because another reload may have finished meanwhile. Example:
    // at version 5 a target of 7 is read back as 6, and 6 > 5, so it reloads to 6. If the read
    // returns 5, an error is logged because 7 was never stored.
    private def reload(targetVersion: Option[Int], caller: String): Future[Future[ReloadStatus]] = {
      val startCS = view.configState

      def fields = s"$caller when ${startCS.version}"

      if (targetVersion.exists(_ <= startCS.version)) {
        info(s"$fields: ignored reload targetVersion ${targetVersion.get} <= ${startCS.version}")
        Future.successful(startCS.reloadProm.future)
      } else {

        // A failed read makes the returned future fail, and nothing is sent to the actor.
        val fut = Future {
          persistenceConfig.routingReader.read().get
        } flatMap { readConfig =>
          val nowCS = view.configState
          if (readConfig.version <= nowCS.version) {
            if (targetVersion.exists(readConfig.version < _))
              error(s"$fields: but read $readConfig, targetVersion wasn't committed.")

            warn(s"$fields: ignored reload after fetching config, now: ${nowCS.version}")
            Future.successful(nowCS.reloadProm.future)
          } else {
            val prom = Promise[Future[ReloadStatus]]()
            annealingActor ! Reload(readConfig, prom)
            prom.future andThen {
              case Success(_) => info(s"$fields: successful reload, ${nowCS.version} => $readConfig")
              case Failure(e) => error(s"$fields: failed reload, ${nowCS.version} => $readConfig", e)
            }
          }
        }

        // Ignored requests return earlier and leave the previous reload recorded.
        mostRecentReload.set(fut)
        fut
      }
    }
  }

  /**
   * Both remote owners and local requests without a bundle map to None.
   */
  override def getBundle(ns: String): Future[Option[NamespaceBundle]] = getOwner(ns).map {
    case LocalRequest(_, maybeBundle) => maybeBundle
    case _ => None
  }

  override val errorCondition: ErrorCondition = new ErrorCondition()

  override def invalidateOwner(ns: String): Unit = metadataCache.invalidate(ns)

  override def updateProject(nsBundle: NamespaceBundle, project: Project)(implicit context: ExecutionContext): Future[VisibleOperationResult] =
    nsBundle.queue.send(SuperUserEnvelope(SetProject(project)))(context)

  override def createMetadata(ns: String, options: NamespaceCreationOptions): Future[Result[VisibleOperationFailure, NamespaceMetadata]] =
    Future.successful(persistenceConfig.metadataPersistence.createMetadata(ns, options) match {
      case Success(md) => RValue(md)
      case Failure(t) => RError(InternalError(t.getMessage))
    })

  override def dumpNamespacesByConcurrentsCount(): Future[Array[Map[String, Int]]] =
    // Sorted ascending by concurrent count, with each namespace wrapped in its own single-entry
    // map.
    Future.successful(view.all.toArray.map(b => b.ns.logName -> b.stats.totalConcurrents).sortBy(_._2).map { case (k, v) => Map(k -> v) })

  // Ownership here follows the routing config and changes only through reloads, never by a move or override.
  private def notByReload(op: String): OwnershipResult =
    // Every move and override operation returns this error, naming the current config version.
    GeneralOwnershipError(s"$op is not supported: ownership follows routing config version ${view.configState.version}")

  override def reloadAllOwnership(expectedHash: String): OwnershipResult =
    // Succeeds only as a no-op when the expected hash equals the current cluster hash.
    if (expectedHash == clusterHash) OwnershipUpdated(clusterHash) else notByReload("reloadAllOwnership")

  override def reloadOverrideOwnership(ns: String, expectedCurrentHash: String, expectedNewHash: String): OwnershipResult =
    notByReload("reloadOverrideOwnership")

  override def moveNamespace(expectedCurrentHash: String, transition: NamespaceOwnershipTransition)(implicit ctx: ExecutionContext): Future[OwnershipResult] =
    notByReload("moveNamespace")

  override def finishMove(ns: String, expectedCurrentHash: String, expectedNewHash: String)(implicit ctx: ExecutionContext): Future[OwnershipResult] =
    notByReload("finishMove")

  override def reloadVNodeOwnership(assignment: VNodeBinding, overridesMappingHash: Option[String]): OwnershipResult =
    notByReload("reloadVNodeOwnership")

  override def moveVNode(assignment: VNodeBinding)(implicit ctx: ExecutionContext): Future[OwnershipResult] = notByReload("moveVNode")

  override def finishMovingVNode(assignment: VNodeBinding)(implicit ctx: ExecutionContext): Future[OwnershipResult] =
    notByReload("finishMovingVNode")

  override def clusterHash: String = view.configState.clusterHash

  override def vnodeMappingHash: String = view.configState.vnodeMappingHash

  override def overridesMappingHash: String = view.configState.overridesMappingHash

  override def getBundles(): Iterable[NamespaceBundle] = view.all

  /**
   * The cache entry is dropped before the purge is sent. Otherwise a lookup in between could reuse
   * cached metadata and have the actor build the bundle again.
   */
  def purgeBundle(ns: String): Future[Unit] = checkShutdown {
    // Remove it from our metadata cache so we don't rehydrate it on this host
    metadataCache.invalidate(ns)

    // Take it out of circulation here on this host
    val prom = Promise[Unit]()
    annealingActor ! PurgeBundle(ns, prom)
    prom.future
  }

  override def shutdown(shutdownTimeout: FiniteDuration): Unit = {
    // compareAndSet ensures only the first call terminates the bundle actors. Later calls do
    // nothing.
    if (shuttingDown.compareAndSet(false, true)) {
      val all = getBundles.map(_.queue.ref)
      Terminator.terminate(system, all, shutdownTimeout)
    }
  }
}

/**
 * Failures come back as a Failure value rather than thrown, and a namespace with no stored
 * metadata is Some-free (None), not an error.
 */
trait MetadataCache {
  def get(ns: String): Try[Option[NamespaceMetadata]]

  def invalidate(ns: String)
}

object MetadataCache {
  def build(metadataPersistence: MetadataPersistenceLayer,
            ttl: Duration,
            concurrencyLevel: Int = 10): MetadataCache = {
    // Entries expire a fixed time after loading, measured in milliseconds. The loader calls get on
    // the persistence result, so a failed read throws inside the cache. Guava does not store
    // failed loads, so the next lookup retries, while a None result is cached like any value.
    val cache = CacheBuilder.newBuilder()
      .expireAfterWrite(jDuration.ofMillis(ttl.toMillis))
      .concurrencyLevel(concurrencyLevel)
      .build(CacheLoader.from((ns: String) => metadataPersistence.readMetadata(ns).get))

    new MetadataCache {
      override def get(ns: String): Try[Option[NamespaceMetadata]] = {
        // Guava wraps a loader's exception before rethrowing it, so the Failure holds that wrapper
        // rather than the persistence error itself.
        Try(cache.get(ns))
      }

      override def invalidate(ns: String): Unit = {
        cache.invalidate(ns)
      }
    }
  }
}
