/*
 * Represents one connected client's access to a namespace. It tracks the client's current
 * credentials and hands listen start, stop and reevaluation to a ListenManager built around the
 * client. Credential changes go through setCredentials, which stores an expiration callback and
 * reschedules a single task on a shared timer. Removing the secret that issued the credentials
 * fires that callback at once. dispose drops every listen, cancels the pending task and swaps the
 * callback for a no-op.
 */
package com.firebase.core.namespace.access

import java.util.{Date, Timer}
import java.util.concurrent.TimeUnit

import com.firebase.core.metadata.{DEFAULT_SESSION_LENGTH, NamespaceMetadata}
import com.firebase.core.namespace._
import com.firebase.core.namespace.access.PersistentNamespaceAccessor.CredentialExpiredFn
import com.firebase.core.namespace.client.DataClientActor.DataClientRef
import com.firebase.core.namespace.rules.engine.RulesDebugTarget
import com.firebase.core.security._
import com.firebase.core.util.ClientInfo
import com.firebase.util.collections.path.Path
import com.firebase.util.data.{DataSnapshotNode, ReadContext, RequestContext, SparseSnapshotTree}
import com.firebase.util.logging.Logging
import com.firebase.util.misc.Provider
import com.firebase.util.result.{SideEffect, Result}
import com.firebase.util.timers.ExceptionSafeTimerTask
import org.bson.types.ObjectId
import com.firebase.util.misc.Protocol

import scala.concurrent.duration.Duration

case class Id[T](value: String)
object Id {
  /**
   * Each call builds a fresh ObjectId and keeps its hex string. The type parameter only tags which
   * kind of object the id belongs to.
   */
  def apply[T](): Id[T] = new Id[T](new ObjectId().toHexString)
}

object PersistentNamespaceAccessor {
  type CredentialExpiredFn = () => Unit
  val emptyExpiredFn: CredentialExpiredFn = () => ()

  /**
   * One java.util.Timer is shared by every accessor, so all expiration tasks run on its single
   * background thread.
   */
  private val authExpirationTimer = new Timer()
}

class PersistentNamespaceAccessor(private[namespace] val namespaceManager: NamespaceManager,
                                  protected val metadata: Provider[NamespaceMetadata],
                                  val client: DataClientRef,
                                  val remoteInfo: ClientInfo,
                                  isForgeReferrer: Boolean,
                                  initialCredentials: Credentials = Credentials.empty,
                                  val timeCreated: Duration = Duration(System.currentTimeMillis(), TimeUnit.MILLISECONDS)) extends ClientNamespaceAccessor with Logging {
  import com.firebase.core.namespace.access.PersistentNamespaceAccessor._

  val uuid = Id[PersistentNamespaceAccessor]()
  /**
   * Forge status holds if either the referrer flag or the current credentials say so, so it can
   * change when credentials are replaced.
   */
  def isForge = isForgeReferrer || currentCredentials.isForge
  def currentRestMetadata = None
  def isExport = false
  def clientInfo: Option[ClientInfo] = Some(remoteInfo)

  private[namespace] var currentCredentials = initialCredentials
  def credentials = currentCredentials

  private[namespace] def rulesDebugTarget: RulesDebugTarget = client

  private[access] def namespace = namespaceManager

  private[namespace] val listenManager = new ListenManager(this, client)

  /** Holds the current auth invalidation timer task */
  private var credentialsExpirationTask: ExceptionSafeTimerTask = null

  /** Action to perform when the current credential expires */
  private var onCredentialExpiration = emptyExpiredFn

  /**
   * The callback must be stored before rescheduling, because the new timer task wraps whatever
   * onCredentialExpiration holds at that moment. Without a session length, DEFAULT_SESSION_LENGTH
   * is used.
   */
  private[namespace] def setCredentials(newCredentials: Credentials, sessionLengthSeconds: Option[Long] = None, onExpiration: CredentialExpiredFn) {
    currentCredentials = newCredentials
    onCredentialExpiration = onExpiration
    scheduleSessionExpirationTimer(sessionLengthSeconds.getOrElse(DEFAULT_SESSION_LENGTH))
  }

  private[namespace] def reevaluateListens(requestContext: RequestContext)(implicit rctx: ReadContext) = {
    listenManager.reevaluateAllListens(requestContext)
  }

  /**
   * Keeps the current credentials and callback and only recomputes when they expire from the new
   * session length.
   */
  private[namespace] def reevaluateExpiry(newSessionLength: Long) {
    scheduleSessionExpirationTimer(newSessionLength)
  }

  /**
   * Schedule a timer to end the current session (if any) when the current auth token expires
   */
  private[this] def scheduleSessionExpirationTimer(defaultSessionLength: Long) {
    // Cancel the previous timer
    if (credentialsExpirationTask != null) {
      credentialsExpirationTask.cancel()
      credentialsExpirationTask = null
    }

    // Schedule the new timer if there's an expiration date
    for (expiresAt <- currentCredentials.computeExpiration(defaultSessionLength)) {
      credentialsExpirationTask = new ExceptionSafeTimerTask(onCredentialExpiration)
      authExpirationTimer.schedule(credentialsExpirationTask, new Date(expiresAt * 1000))
    }
  }

  /**
   * Acts only when the current credentials were issued by the removed secret. The pending task is
   * cancelled first, so the callback does not run again when the timer would have fired.
   */
  private[namespace] def reevaluateAccessAfterRemovedSecret(removedSecret: String) {
    if (currentCredentials.issuingAuthority.contains(SecretAuthority(removedSecret))) {
      if (credentialsExpirationTask != null) {
        credentialsExpirationTask.cancel()
        credentialsExpirationTask = null
      }
      onCredentialExpiration()
    }
  }

  private[namespace] def startListening(listenSpec: ListenSpec, requestContext: RequestContext)
                                       (implicit rctx: ReadContext): Result[OperationFailure, ListenResult] = {
    listenManager.addListen(listenSpec, requestContext)
  }

  private[namespace] def stopListening(listenSpec: ListenSpec, pendingTime: Option[Long], protocol: Protocol): UnListenResult = {
    listenManager.removeListen(listenSpec, pendingTime, protocol)
  }

  private[namespace] def verifyCanDoOnDisconnect(path: Path, toWrite: DataSnapshotNode, requestContext: RequestContext)
                                                (implicit rctx: ReadContext): SideEffect[OperationFailure] = {
    // An onDisconnect write is checked as a sparse write of that one node at path, using the same
    // permission check as a normal write.
    verifyCanWrite(WriteData(path, SparseSnapshotTree(toWrite)), requestContext)
  }

  /**
   * Listens are removed first and returned to the caller. The callback becomes a no-op, so later
   * reevaluateAccessAfterRemovedSecret or reevaluateExpiry calls on a disposed accessor do
   * nothing.
   */
  private[namespace] def dispose(protocol: Protocol): RemovedListenPoints = {
    val removedSpecs = listenManager.removeAllListens(protocol)

    if (credentialsExpirationTask != null) {
      credentialsExpirationTask.cancel()
      credentialsExpirationTask = null
    }
    onCredentialExpiration = () => {}

    removedSpecs
  }

}
