/*
 * Maintains the set of profiler listeners for one namespace and streams every profiled operation
 * to them. It can also write a data-access cloud log entry for an operation. The listener set and
 * the hasListeners flag are passed in from outside and updated here. The flag is kept in step with
 * the set on add and remove. An AddProfilerListener checks the caller's auth and the cap on user
 * connections. If admitted, it creates a child ProfilerClientActor, starts that listener's stream
 * and, for a finite expiry, schedules its own RemoveProfilerListener. Operation messages are
 * logged first and then fanned out to each listener.
 */
package com.firebase.core.namespace.profiler

import java.time.{Instant, ZoneId, ZonedDateTime}
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import akka.actor._
import akka.dispatch.RequiresMessageQueue
import com.firebase.core.logs.DataAccessLoggingUtils._
import com.firebase.core.logs.DataAccessMethodName
import com.firebase.core.metadata.NamespaceMetadata
import com.firebase.core.namespace.client.OutboundConnection.OutboundProfilerConnection
import com.firebase.core.namespace._
import com.firebase.core.namespace.view.QuerySet
import com.firebase.core.security._
import com.firebase.core.stats.{GlobalStats, NamespaceStats}
import com.firebase.core.util.ProfilerClientInfo
import com.firebase.util.collections.path.{Path, PathHelpers}
import com.firebase.util.collections.tree.LeafTree
import com.firebase.util.data.RuleResult
import com.firebase.util.logging.Logging
import com.firebase.util.misc.{MutableProvider, Protocol}
import com.twitter.util.Time

import scala.concurrent.duration.Duration

/**
 * Outcome of a profiler auth check: admitted with an optional expiry, or Denied.
 */
sealed trait AuthResult

sealed trait Allowed extends AuthResult {
  def expiry: Option[Time]
}
/**
 * A None expiry here behaves like AllowedForever, since no removal gets scheduled.
 */
case class AllowedFinitely(override val expiry: Option[Time]) extends Allowed
case object AllowedForever                                    extends Allowed {
  override def expiry: Option[Time] = None
}
case object Denied extends AuthResult

trait ProfilerActorMessage

sealed trait ProfilerControlMessage extends ProfilerActorMessage

//operation messages
case class ProfilerOperationMessage(name: String,
                                    metadata: NamespaceMetadata,
                                    nsStats: NamespaceStats,
                                    timestamp: Long = System.currentTimeMillis(),
                                    credentials: Credentials,
                                    protocol: Protocol = Protocol.Unspecified,
                                    ruleResults: Seq[RuleResult] = Nil,
                                    client: Option[ProfilerClientInfo] = None,
                                    precondition: Option[Precondition] = None,
                                    restMetadata: Option[RestMetadata] = None,
                                    path: Option[Path] = None,
                                    subPaths: Option[LeafTree[Long]] = None,
                                    querySet: Option[QuerySet] = None,
                                    unIndexed: Option[Boolean] = None,
                                    pendingTime: Option[Long] = None,
                                    millis: Option[Long] = None,
                                    bytes: Option[Long] = None,
                                    clientsUpdated: Option[Int] = None,
                                    result: Option[OperationResult] = None)
    extends ProfilerActorMessage {
  /**
   * Renders only the fields that are set, with the timestamp as a UTC date-time. For example, a
   * message with path = None has no "path" key in the output.
   */
  override def toString: String = {
    Map(
      "name"           -> Some(name),
      "namespace"      -> Some(metadata.namespace),
      "project"        -> metadata.project.value,
      "timestamp"      -> Some(
        ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.of("UTC")).toString),
      "credentials"    -> Some(credentials.toString),
      "protocol"       -> Some(protocol.name),
      "ruleResults"    -> Some(ruleResults),
      "client"         -> client,
      "precondition"   -> precondition,
      "restMetadata"   -> restMetadata.map(r => Map("uri" -> r.uri, "method" -> r.method)),
      "path"           -> path.map(_.toPathString),
      "subPaths"       -> subPaths,
      "querySet"       -> querySet.map(_.map(_.toString)),
      "unIndexed"      -> unIndexed,
      "pendingTime"    -> pendingTime,
      "millis"         -> millis,
      "bytes"          -> bytes,
      "clientsUpdated" -> clientsUpdated,
      "result"         -> result
    ).flatMap {
        // only emit fields that are present
        case (key, property) => property.map(value => Map(key -> value)).getOrElse(Map.empty)
      }
      .toString
  }
}

//connection control messages
// Todo Consider adding a trait here that Profiler commands must have
case class AddProfilerListener(listener: OutboundProfilerConnection, auth: ProfilerAuth) extends ProfilerControlMessage

/**
 * Sent both explicitly and by the scheduler when a listener's auth expires, so it may arrive for a
 * client that is already gone.
 */
case class RemoveProfilerListener(pcRef: ProfilerClient) extends ProfilerControlMessage

case object RemoveAllListeners extends ProfilerControlMessage

/**
 * Always admitted with no expiry, and reports itself as admin. It is therefore exempt from the
 * user connection cap and not counted toward it.
 */
private case object SuperUserAuth                          extends ProfilerAuth {
  override def isAllowed(authMetadata: AuthMetadata, nsStats: NamespaceStats): AuthResult = AllowedForever
  override def isAdmin: Boolean                                                           = true
  override def isUser: Boolean                                                            = false
}
private case class UserProfilerAuth(claims: SecurityClaims) extends ProfilerAuth {
  /**
   * Admits only claims that validate and carry full admin access without rule validation. Any
   * other access level, or claims that fail validation, give Denied. If the credentials yield an
   * expiration from the session length, the listener is admitted until then, otherwise forever.
   */
  override def isAllowed(authMetadata: AuthMetadata, nsStats: NamespaceStats): AuthResult = {
    FirebaseCredentialVerifier
      .validateSecurityClaims(claims, authMetadata, nsStats)
      .asOption
      .map(creds =>
        if (creds.adminAccess.contains(FullAccess(validateRules = false))) {
          // The expiration is read as seconds and narrowed with toInt because Time.fromSeconds
          // takes an Int.
          creds
            .computeExpiration(authMetadata.sessionLengthSeconds)
            .map(expireTime => AllowedFinitely(Some(Time.fromSeconds(expireTime.toInt))))
            .getOrElse(AllowedForever)
        } else Denied)
      .getOrElse(Denied)
  }

  override def isAdmin: Boolean = false
  override def isUser: Boolean  = true
}

sealed trait ProfilerAuth {
  def isAllowed(authMetadata: AuthMetadata, nsStats: NamespaceStats): AuthResult
  def isAdmin: Boolean
  def isUser: Boolean
}

object ProfilerAuth {
  def fromClaims(claims: SecurityClaims): ProfilerAuth = UserProfilerAuth(claims)
  def forAdmin(): ProfilerAuth                         = SuperUserAuth
}

object ProfilerActor {
  // The set of `ProfilerClient` connections from non-admin (user) connections
  // shall not exceed this number.
  val MAX_EXTERNAL_CONNECTIONS = 10
  /**
   * The arguments are matched to the ProfilerActor constructor by position, so their order must
   * stay the same as the constructor's.
   */
  def props(hasListeners: AtomicBoolean,
            listeners: collection.mutable.Set[ProfilerClient],
            metadata: MutableProvider[NamespaceMetadata],
            stsClient: TokenServiceClient,
            calEnablementClient: CALEnablementClient,
            nsStats: NamespaceStats): Props =
    Props.apply(classOf[ProfilerActor],
                hasListeners,
                listeners,
                metadata,
                stsClient,
                calEnablementClient,
                nsStats)
}
class ProfilerActor(hasListeners: AtomicBoolean,
                    listeners: collection.mutable.Set[ProfilerClient],
                    metadata: MutableProvider[NamespaceMetadata],
                    stsClient: TokenServiceClient,
                    calEnablementClient: CALEnablementClient,
                    nsStats: NamespaceStats)
    extends Actor
    with RequiresMessageQueue[ProfilerActorQueueSemantics]
    with Logging {

  /**
   * Recomputed on every call from the current namespace metadata and the token service's current
   * public keys.
   */
  private[this] def authMetadata: AuthMetadata = metadata.get().authMetadata(stsClient.publicKeys)
  /**
   * Only user listeners count toward the cap. With 9 user listeners a tenth is admitted; with 10
   * the next is denied.
   */
  private[this] def underProfilerLimit: Boolean =
    listeners.count(_.profilerAuth.isUser) < ProfilerActor.MAX_EXTERNAL_CONNECTIONS

  def receive: Receive = {
    case profilerMsg: ProfilerActorMessage => profilerMsg match {
      //connection messages
      // TODO Use security service to see if profiling is allowed
      case addListener: AddProfilerListener =>
        val isAllowed = addListener.auth.isAllowed(authMetadata, nsStats)
        val result =
          isAllowed match {
            // Admins bypass the cap; users need both an Allowed result and room under it. The
            // caller always gets a reply: the new client or PERMISSION_DENIED.
            case allowed: Allowed if addListener.auth.isAdmin || underProfilerLimit =>
              addProfilerListener(addListener.listener, addListener.auth, allowed.expiry)
            case _ => OperationResult.PERMISSION_DENIED
          }
        sender() ! result
      case operation: ProfilerOperationMessage    => handleOperation(operation)
      case RemoveProfilerListener(pcRef) =>
        // The stream is stopped only if the client was still present, so a late scheduled removal
        // after a manual one does nothing.
        if (listeners.remove(pcRef)) pcRef.stopStream()
        hasListeners.set(listeners.nonEmpty)
      case RemoveAllListeners            =>
        // clearListeners leaves the flag alone, so it is reset here.
        clearListeners()
        hasListeners.set(false)
    }
    // Anything that is not a ProfilerActorMessage is logged as an error and dropped.
    case msg =>
      error(s"Unknown message in Profiler actor: $msg")
  }

  private[this] def addProfilerListener(listener: OutboundProfilerConnection,
                                        auth: ProfilerAuth,
                                        expiration: Option[Time]): VisibleOperationResult = {
    // Each listener gets its own child actor, given this actor's ref.
    val actorRef = context.actorOf(ProfilerClientActor.props(listener, self))
    val client   = new ProfilerClient(actorRef, auth)
    hasListeners.set(true)
    GlobalStats.logProfilerConnection()
    nsStats.logProfilerConnection()
    client.startStream()
    // The delay is the time from now to the expiry, converted to nanoseconds. The removal message
    // goes back to this actor and is handled like an explicit removal.
    expiration.foreach(expiration => {
      val duration = Duration(expiration.-(Time.now).inNanoseconds, TimeUnit.NANOSECONDS)
      context.system.scheduler.scheduleOnce(duration, self, RemoveProfilerListener(client))(context.dispatcher, self)
    })
    // Because the actor handles one message at a time, the scheduled removal cannot be processed
    // before this add.
    listeners.add(client)
    OperationSuccess(client)
  }

  /**
   * Stops each stream before dropping the references; callers must update hasListeners themselves.
   */
  private[this] def clearListeners(): Unit = {
    listeners.foreach(_.stopStream())
    listeners.clear()
  }

  /**
   * The cloud log decision runs before fan-out. The event is rebuilt for each listener inside the
   * foreach.
   */
  private[this] def handleOperation(op: ProfilerOperationMessage): Unit = {
    maybeWriteCloudLog(op)
    def toVisibleProfilerEvent(op: ProfilerOperationMessage): VisibleProfilerEvent =
      // Empty path or query set is reported as absent. allowed is Some(true) only if every rule
      // result granted, e.g. [granted, denied] gives Some(false). It is None for RUN_ON_DISCONNECT
      // or when there are no rule results.
      VisibleProfilerEvent(name = op.name,
                           timestamp = op.timestamp,
                           client = op.client,
                           path = if (op.path.exists(_.isEmpty)) None else op.path,
                           querySet = if (op.querySet.exists(_.isEmpty)) None else op.querySet,
                           unIndexed = op.unIndexed,
                           pendingTime = op.pendingTime,
                           millis = op.millis,
                           bytes = op.bytes,
                           allowed =
                             if (op.name != VisibleProfilerOperationName.RUN_ON_DISCONNECT && op.ruleResults.nonEmpty)
                               Some(op.ruleResults.forall(_.granted))
                             else None,
                           clientsUpdated = op.clientsUpdated)

    listeners.foreach(_.sendOperation(toVisibleProfilerEvent(op)))
  }

  /**
   * None when the namespace has no project, which makes both log flags false.
   */
  private def projectNumber = metadata.get().project.value.map(_.number)
  private def writeLogsEnabled =
    projectNumber.exists(projectNumber => calEnablementClient.writeLogRequired(projectNumber))
  private def readLogsEnabled =
    projectNumber.exists(projectNumber => calEnablementClient.readLogRequired(projectNumber))

  /**
   * Connect and disconnect log if either read or write logging is on, unlisten needs read logging,
   * and onDisconnect cancel needs write logging. Other methods log if any rule result's permission
   * maps to an enabled kind. An empty rule list gives false, and an unknown permission logs an
   * error and counts as false.
   */
  private[this] def writeRequired(op: ProfilerOperationMessage): Boolean = {
    toMethod(op.name) match {
      case DataAccessMethodName.CONNECT | DataAccessMethodName.DISCONNECT =>
        readLogsEnabled || writeLogsEnabled
      case DataAccessMethodName.UNLISTEN => readLogsEnabled
      case DataAccessMethodName.ON_DISCONNECT_CANCEL =>
        writeLogsEnabled
      case method =>
        // TODO: add CAL permissions to security proto and extend to partial materialization RuleResults
        op.ruleResults.map(_.permission) exists {
          case PERMISSION_DATA_GET => readLogsEnabled
          case PERMISSION_DATA_UPDATE => writeLogsEnabled
          case x =>
            error(s"unknown permission '$x', not logging $method for ${op.metadata.namespace}")
            false
        }
    }
  }

  /**
   * Listener broadcasts are never logged. An entry is written only when the namespace needs cloud
   * logging, the operation qualifies, and a project is present.
   */
  private[this] def maybeWriteCloudLog(op: ProfilerOperationMessage): Unit = {
    val md = metadata.get()
    if ((op.name != VisibleProfilerOperationName.LISTENER_BROADCAST) &&
      metadata.get().needsCloudLogging && writeRequired(op)) {
      md.project.value.foreach(_ => GlobalStats.operationLog.log(op))
    }
  }

  /**
   * Overridden as a no-op, so a restart neither stops child actors nor runs postStop. Listeners
   * and their streams survive the restart.
   */
  override def preRestart(reason: Throwable, message: Option[Any]): Unit = {}

  /**
   * Stops all streams on shutdown; hasListeners is not reset here.
   */
  override def postStop(): Unit = {
    clearListeners()
  }
}
