/*
 * Wraps two onDisconnect stores behind one interface. Each write method first hands the same call
 * to mirror, which schedules it on the shadow, and then calls the primary and returns the
 * primary's result. readAll reads only the primary, and stop stops the primary and then the
 * shadow. The shadow call runs on the executor while the primary runs on the caller's thread, so
 * nothing orders the two stores relative to each other.
 */
package com.firebase.core.persistence.backend.fbkv

import java.util.concurrent.Executor

import com.firebase.core.persistence.OnDisconnectOperation
import com.firebase.core.persistence.data.OnDisconnectPersistence
import com.firebase.core.security.Credentials
import com.firebase.core.stats.NamespaceStats
import com.firebase.util.data.SparseSnapshotTree
import com.firebase.util.logging.Logging

import scala.concurrent.{ExecutionContext, Future}

/**
 * Serves every call from `primary` and repeats each write on `shadow` through `executor`. Shadow
 * failures are only logged, so the shadow never changes what callers see.
 */
class ShadowModeOnDisconnectPersistence(primary: OnDisconnectPersistence,
                                        shadow: OnDisconnectPersistence,
                                        executor: Executor,
                                        stats: NamespaceStats) extends OnDisconnectPersistence with Logging {

  /**
   * Implicit for mirror's Future, flatMap, map and foreach, so all shadow work and its logging run
   * on executor rather than the caller's thread.
   */
  private implicit val shadowContext: ExecutionContext = ExecutionContext.fromExecutor(executor)

  /**
   * Returns at once. Running op inside Future turns a synchronous throw from the shadow into a
   * failure, and flatMap then joins the shadow's own future, so either kind of failure reaches the
   * warning.
   */
  private def mirror(name: String)(op: OnDisconnectPersistence => Future[_]): Unit =
    Future(op(shadow)).flatMap(_.map(_ => ())).failed.foreach { t =>
      warn(s"[ns: ${stats.ns.namespace}]: shadow onDisconnect $name failed", t)
    }

  override def updateCredential(id: String, credentials: Credentials): Future[_] = {
    mirror("updateCredential")(_.updateCredential(id, credentials))
    primary.updateCredential(id, credentials)
  }

  override def performOnDisconnectOperations(ops: Iterable[OnDisconnectOperation]): Future[_] = {
    mirror("performOnDisconnectOperations")(_.performOnDisconnectOperations(ops))
    primary.performOnDisconnectOperations(ops)
  }

  override def insert(id: String, credential: Credentials, pendingWrite: SparseSnapshotTree): Future[_] = {
    mirror("insert")(_.insert(id, credential, pendingWrite))
    primary.insert(id, credential, pendingWrite)
  }

  override def update(id: String, previousValue: SparseSnapshotTree, pendingWrite: SparseSnapshotTree): Future[_] = {
    mirror("update")(_.update(id, previousValue, pendingWrite))
    primary.update(id, previousValue, pendingWrite)
  }

  override def clear(id: String): Future[_] = {
    mirror("clear")(_.clear(id))
    primary.clear(id)
  }

  override def clearAwait(id: String): Unit = {
    // clearAwait returns Unit, so its call is wrapped in a completed future. The blocking call
    // itself runs on an executor thread inside mirror.
    mirror("clearAwait")(s => Future.successful(s.clearAwait(id)))
    primary.clearAwait(id)
  }

  /**
   * Reads are not mirrored, so results come only from primary.
   */
  override def readAll(nowInSeconds: Long, sessionTimeoutSeconds: Long): Iterable[(SparseSnapshotTree, Credentials)] =
    primary.readAll(nowInSeconds, sessionTimeoutSeconds)

  override def clearAll(): Unit = {
    mirror("clearAll")(s => Future.successful(s.clearAll()))
    primary.clearAll()
  }

  /**
   * Primary stops first, and the shadow stops after that call returns.
   */
  override def stop(): Unit = {
    primary.stop()
    shadow.stop()
  }
}
