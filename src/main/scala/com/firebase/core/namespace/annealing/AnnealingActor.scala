package com.firebase.core.namespace.annealing

import akka.actor.Actor
import akka.pattern.gracefulStop
import com.firebase.core.NamespaceBundle
import com.firebase.core.metadata.NamespaceMetadata
import com.firebase.core.namespace.NamespaceBundleFactory
import com.firebase.core.namespace.cluster.{Local, LocalRequest, NonLocal, RequestOwnershipState}
import com.firebase.core.persistence.IRoutingConfig
import com.firebase.core.util.HostInfo
import com.firebase.util.logging.Logging

import scala.concurrent.duration._
import scala.concurrent.{Future, Promise}
import scala.util.{Success, Try}

object AnnealingActor {
  case class NewBundle(md: NamespaceMetadata, prom: Promise[RequestOwnershipState])
  case class PurgeBundle(ns: String, prom: Promise[Unit])
  case class Reload(config: IRoutingConfig, prom: Promise[Future[ReloadStatus]])
  case class GetStatus(prom: Promise[ReloadStatus])
  private case class BundleStopped(ns: String)

  private val StopTimeout = 10.seconds
}

/**
 * Creates, stops and hands off the bundles of this host one message at a time, so the changes to
 * the annealing state never race each other.
 */
class AnnealingActor(bundleFactory: NamespaceBundleFactory,
                     handoffClient: HandoffClient,
                     state: ClusterAnnealingState,
                     hostInfo: HostInfo) extends Actor with Logging {
  import AnnealingActor._
  import context.dispatcher

  override def receive: Receive = {
    case nb @ NewBundle(md, prom) =>
      state.getBundle(md.namespace) match {
        case Some(NamespaceBundleAvailable(bundle)) => prom.success(LocalRequest(Local(hostInfo), Some(bundle)))
        // The new bundle is built once the old one has stopped; an earlier waiting request gets the same answer.
        case Some(NamespaceBundleStopping(pending)) =>
          pending.foreach(_.prom.completeWith(prom.future))
          state.stoppingBundle(md.namespace, Some(nb))
        case None => createBundle(nb)
      }

    case PurgeBundle(ns, prom) =>
      state.getBundle(ns) match {
        case Some(NamespaceBundleAvailable(bundle)) =>
          state.stoppingBundle(ns)
          prom.completeWith(stop(ns, bundle).map(_ => ()))
        case other => prom.failure(new IllegalStateException(s"$ns has no running bundle: $other"))
      }

    case Reload(config, prom) =>
      val reloadProm = Promise[ReloadStatus]()
      state.updateConfig(AnnealingRoutingConfigState(config, reloadProm, hostInfo))
      prom.success(reloadProm.future)
      // Bundles the new config gives to other hosts are stopped and handed off to their new owners.
      val leaving = state.all().filter(b => config.getOwner(b.namespace) != hostInfo.thisHost).toList
      leaving.foreach(b => state.stoppingBundle(b.namespace))
      val handoffs = leaving.groupBy(b => config.getOwner(b.namespace)).map { case (owner, bundles) =>
        Future.sequence(bundles.map(b => stop(b.namespace, b).map(b.namespace -> _))).flatMap { signals =>
          Try(handoffClient.sendBatch(owner, HandoffSignalRequest(signals.toMap))).fold(Future.failed, identity).recover {
            case e =>
              error(s"handoff of ${signals.size} namespaces to ${owner.name} failed", e)
              HandoffSignalResponse(signals.size, 0)
          }
        }
      }
      reloadProm.completeWith(Future.sequence(handoffs).map { responses =>
        ReloadStatus.done(Map("version" -> config.version, "moved" -> leaving.size,
          "unacked" -> responses.map(_.unacked).sum, "hang" -> responses.map(_.hang).sum))
      })

    case GetStatus(prom) => prom.completeWith(state.configState.reloadProm.future)

    case BundleStopped(ns) =>
      val pending = state.getBundle(ns) match {
        case Some(NamespaceBundleStopping(p)) => p
        case _ => None
      }
      state.stoppedBundle(ns)
      pending.foreach(createBundle)
  }

  private def createBundle(nb: NewBundle): Unit = {
    val ns = nb.md.namespace
    val owner = state.configState.getOwner(ns)
    if (owner != hostInfo.thisHost) {
      // A reload gave the namespace to another host after the caller looked up its owner.
      nb.prom.success(NonLocal(owner, hostInfo.domainInfo))
    } else {
      nb.prom.complete(Try(bundleFactory.createNamespaceBundle(nb.md, state.configState.version)).map { bundle =>
        state.activeBundle(ns, bundle)
        LocalRequest(Local(hostInfo), Some(bundle))
      })
    }
  }

  /**
   * Stops the data persistence and then the actor of the bundle; the signal tells whether the actor stopped in time.
   */
  private def stop(ns: String, bundle: NamespaceBundle): Future[HandoffSignal] = {
    val start = System.currentTimeMillis()
    bundle.stopDataPersistence()
    gracefulStop(bundle.queue.ref, StopTimeout).transform { stopped =>
      bundle.stats.deinit()
      self ! BundleStopped(ns)
      val status = if (stopped.getOrElse(false)) HandoffSignal.GRACEFUL else HandoffSignal.UNGRACEFUL
      Success(HandoffSignal(status, start, System.currentTimeMillis()))
    }
  }
}
