/*
 * Queues view-maintenance operations for a namespace and hands them to one child actor named
 * "broadcast". Each operation is a case of the sealed BroadcastOperation hierarchy, marked
 * ReplyExpected when it carries a sender to answer and NoReply otherwise. Each protected method of
 * BroadcastQueue builds one operation from its arguments and passes it to logResult, inherited
 * from CorkedQueue. The queue later calls flush with a result, which is sent to the actor unless
 * flushing failed. The companion's apply finds or creates that actor, so queues built in the same
 * actor context share it.
 */
package com.firebase.core.namespace.view

import akka.actor.{ActorContext, ActorRef, ActorRefFactory}
import com.firebase.core.namespace._
import com.firebase.core.namespace.profiler.Profiler
import com.firebase.core.security.Credentials
import com.firebase.core.stats.NamespaceStats
import com.firebase.core.util.{ClientInfo, CorkedQueue}
import com.firebase.util.collections.path.Path
import com.firebase.util.collections.tree.Tree
import com.firebase.util.data.{DataSnapshotNode, RequestContext, SparseSnapshotTree}
import com.firebase.util.misc.Protocol

import scala.concurrent.ExecutionContext

/**
 * Each concrete case overrides name with a fixed label.
 */
sealed abstract class BroadcastOperation {
  val name: String
}

/**
 * Carries a write's change path together with three sparse trees (cached, changed and resolved
 * data) and the listener tree; originalSender also satisfies ReplyExpected.
 */
case class BroadcastUpdate(originalSender: ActorRef,
                                        clientInfo: Option[ClientInfo],
                                        credentials: Credentials,
                                        protocol: Protocol,
                                        changePath: Path,
                                        cacheData: SparseSnapshotTree,
                                        listenerTree: Tree[ListenMap],
                                        changedData: SparseSnapshotTree,
                                        resolvedData: SparseSnapshotTree) extends BroadcastOperation
  with ReplyExpected {
  override val name: String = "update"
}

/**
 * Holds the same trees as BroadcastUpdate except resolved data, and has no sender, so it is marked
 * NoReply.
 */
case class BroadcastDisconnectChanges(cacheData: SparseSnapshotTree,
                                      listenerTree: Tree[ListenMap],
                                      changedData: SparseSnapshotTree)
  extends BroadcastOperation with NoReply {
  override val name: String = "disconnect_update"
}

/**
 * Lets handlers treat both new-listen cases alike through initialData; every case here expects a
 * reply.
 */
sealed trait NewListenOperation extends BroadcastOperation with ReplyExpected {
  val initialData: DataSnapshotNode
}

/**
 * unIndexedListenSpec defaults to None, and in this code only notifyOfUnspecifiedIndexListen sets
 * it. Because that defaulted field comes before the two time fields, callers that skip it must
 * pass those fields by name.
 */
case class NotifyOfNewListen(originalSender: ActorRef,
                             listenSpec: UnTaggedListen,
                             listener: Listener,
                             hashes: ListenHash,
                             initialData: DataSnapshotNode,
                             requestContext: RequestContext,
                             clientInfo:ClientInfo,
                             credentials: Credentials,
                             protocol: Protocol,
                             ackResponseData: Any,
                             unIndexedListenSpec: Option[ListenSpec] = None,
                             creationTimeMillis: Long,
                             prevExecutionTimeMillis: Long) extends BroadcastOperation with NewListenOperation {
  override val name: String = "new listen"
}

/**
 * Same shape as NotifyOfNewListen but takes a TaggedListen and has no unIndexedListenSpec field.
 */
case class NotifyOfNewTaggedListen(originalSender: ActorRef,
                                   listenSpec: TaggedListen,
                                   listener: Listener,
                                   hashes: ListenHash,
                                   initialData: DataSnapshotNode,
                                   requestContext: RequestContext,
                                   clientInfo:ClientInfo,
                                   credentials: Credentials,
                                   protocol: Protocol,
                                   ackResponseData: Any,
                                   creationTimeMillis: Long,
                                   prevExecutionTimeMillis: Long)
  extends BroadcastOperation with NewListenOperation {
  override val name: String = "new tagged listen"
}

case class RemoveView(viewSpecs: List[ViewSpec]) extends BroadcastOperation with NoReply {
  override val name: String = "remove views"
}
/**
 * The listener set's element type is existential, so any Listener subtype set is accepted.
 */
case class AddView(viewSpec: ViewSpec, initialData: DataSnapshotNode, listeners: Set[_ <: Listener])
  extends BroadcastOperation with NoReply {
  override val name: String = "add view"
}
/**
 * Reset and stop carry no data, so each is a single case object.
 */
case object ResetBroadcastQueue extends BroadcastOperation with NoReply {
  override val name: String = "reset"
}
case object StopBroadcasts extends BroadcastOperation with NoReply {
  override val name: String = "stop_broadcasts"
}

/**
 * Not an operation itself; it groups the three trees that broadcastUpdate and broadcastDisconnect
 * unpack into their operations.
 */
case class BroadcastChangeData(changedData: SparseSnapshotTree,
                               cacheData: SparseSnapshotTree,
                               listenerTree: Tree[ListenMap])

object BroadcastQueue {
  /**
   * Signature a queue builder must match; apply below takes extra stats and execution-context
   * arguments.
   */
  type Factory = (Profiler, ActorContext) => BroadcastQueue
  def apply(stats: NamespaceStats, profiler: Profiler, context: ActorContext, ec: ExecutionContext): BroadcastQueue = {
    // Looks up the child first because Akka's actorOf throws if a sibling with the same name
    // already exists, so a second call reuses the running actor.
    val ref = context.child("broadcast").getOrElse {
      context.actorOf(BroadcastActor.props(stats, profiler, new ViewTree(stats)), "broadcast")
    }
    new BroadcastQueue(ref, context, ec)
  }
}

/**
 * The self-type lets only BroadcastOperation subclasses mix this in; case-class parameters named
 * originalSender fill the abstract val.
 */
sealed trait ReplyExpected { self: BroadcastOperation =>
  val originalSender: ActorRef
}

sealed trait NoReply { self: BroadcastOperation => }

class BroadcastQueue(ref: ActorRef, actorCtx: ActorRefFactory, ec: ExecutionContext) extends CorkedQueue[BroadcastOperation](ec) {

  /**
   * A failed flush drops the result silently; nothing is retried or sent to the actor.
   */
  override protected def flush(result: BroadcastOperation, flushError: Option[Throwable]): Unit = {
    flushError match {
      case Some(_) => // errors are ignored
      case None => ref ! result
    }
  }

  protected[namespace] def broadcastUpdate(senderRef: ActorRef,
                                           clientInfo: Option[ClientInfo],
                                           credentials: Credentials,
                                           protocol: Protocol,
                                           changePath: Path,
                                           change: BroadcastChangeData,
                                           resolvedData: SparseSnapshotTree) =
    // The change's fields are passed by position as cacheData, listenerTree, changedData, matching
    // the constructor order. Since cacheData and changedData share a type, swapping them would
    // still compile.
    logResult(BroadcastUpdate(senderRef,
      clientInfo,
      credentials,
      protocol,
      changePath,
      change.cacheData,
      change.listenerTree,
      change.changedData,
      resolvedData))

  /**
   * Same unpacking as broadcastUpdate, but the result needs no sender or resolved data.
   */
  protected[namespace] def broadcastDisconnect(change: BroadcastChangeData) =
    logResult(BroadcastDisconnectChanges(
      change.cacheData,
      change.listenerTree,
      change.changedData))

  protected[namespace] def notifyOfNewListen(senderRef: ActorRef,
                                             listenSpec: ListenSpec,
                                             listener: Listener,
                                             hashes: ListenHash,
                                             initialData: DataSnapshotNode,
                                             requestContext: RequestContext,
                                             clientInfo: ClientInfo,
                                             credentials: Credentials,
                                             protocol: Protocol,
                                             creationTimeMillis: Long,
                                             prevExecutionTimeMillis: Long) = {
    // Picks the case class by the listen spec's runtime subtype; both branches acknowledge with
    // OperationResponseData.Empty.
    logResult(listenSpec match {
      case unTaggedListen: UnTaggedListen =>
        NotifyOfNewListen(senderRef,
          unTaggedListen,
          listener,
          hashes,
          initialData,
          requestContext,
          clientInfo,
          credentials,
          protocol,
          OperationResponseData.Empty,
          creationTimeMillis = creationTimeMillis,
          prevExecutionTimeMillis = prevExecutionTimeMillis)
      case tl: TaggedListen =>
        NotifyOfNewTaggedListen(senderRef,
          tl,
          listener,
          hashes, initialData,
          requestContext,
          clientInfo,
          credentials,
          protocol,
          OperationResponseData.Empty,
          creationTimeMillis = creationTimeMillis,
          prevExecutionTimeMillis = prevExecutionTimeMillis)
    })
  }

  /**
   * Used when a listen falls back to an unindexed view. The ack carries NO_INDEX_WARNING instead
   * of Empty, and originalListenSpec is kept as unIndexedListenSpec. The hash keeps only its
   * simpleHash: for example, ListenHash(h, Some(x)) becomes ListenHash(h, None).
   */
  protected[namespace] def notifyOfUnspecifiedIndexListen(senderRef: ActorRef,
                                                          listenSpec: UnTaggedListen,
                                                          listener: FallbackListener,
                                                          hashes: ListenHash,
                                                          initialData: DataSnapshotNode,
                                                          requestContext: RequestContext,
                                                          clientInfo: ClientInfo,
                                                          credentials: Credentials,
                                                          protocol: Protocol,
                                                          originalListenSpec: ListenSpec,
                                                          creationTimeMillis: Long,
                                                          prevExecutionTimeMillis: Long) = logResult(
    NotifyOfNewListen(senderRef,
      listenSpec,
      listener,
      ListenHash(hashes.simpleHash, None),
      initialData,
      requestContext,
      clientInfo,
      credentials,
      protocol,
      OperationResponseData.NO_INDEX_WARNING,
      Some(originalListenSpec),
      creationTimeMillis,
      prevExecutionTimeMillis))

  /**
   * Several views can be removed in one operation.
   */
  protected[namespace] def removeView(viewSpecs: List[ViewSpec]) = logResult(RemoveView(viewSpecs))

  /**
   * Enqueues a view with its starting data and the listeners it serves.
   */
  protected[namespace] def addView(viewSpec: ViewSpec, initialData: DataSnapshotNode, listeners: Set[_ <: Listener]) =
    logResult(AddView(viewSpec, initialData, listeners))

  /**
   * Enqueues the shared ResetBroadcastQueue object; it carries no data.
   */
  protected[namespace] def reset() = logResult(ResetBroadcastQueue)

  /**
   * Enqueues the StopBroadcasts object; like reset, it expects no reply.
   */
  protected[namespace] def stopBroadcasts() = logResult(StopBroadcasts)
}
