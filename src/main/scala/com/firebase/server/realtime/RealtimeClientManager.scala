/*
 * Accepts realtime connection requests, checks the protocol version parameter, then either
 * attaches a new transport to a client found in the shared session map or builds a new client
 * under a random session id. Any client named by the last-session parameter is closed first. A new
 * client enters the session map before its data client is created asynchronously, and the outcome
 * of that future decides whether the client is marked connected, shut down or reset to a host. The
 * session map size feeds a global gauge.
 */
package com.firebase.server.realtime

import java.util.concurrent.atomic.AtomicInteger

import com.firebase.core.NamespaceBundle
import com.firebase.core.namespace._
import com.firebase.core.namespace.cluster.{Local, OwnershipState}
import com.firebase.core.stats.GlobalStats
import com.firebase.core.util.{ClientInfo, QualifiedHostname, RandGen}
import com.firebase.server.protocol._
import com.firebase.server.realtime.RealtimeClient.TransportFn
import com.firebase.server.router.decoder.NamespaceRequest
import com.firebase.server.util.ScheduledExecutorServiceExtensions
import com.firebase.util.concurrent.FutureExtensions
import com.firebase.util.encoding.Ints
import com.firebase.util.logging.Logging
import com.firebase.util.result.{Result, _}
import com.google.common.annotations.VisibleForTesting
import io.netty.util.concurrent.FastThreadLocal

import scala.concurrent.duration._
import scala.concurrent.{Future, Promise}
import scala.util.{Failure, Success}

object RealtimeClientManager {
  private val SESSION_PARAM = "s"
  private val LAST_SESSION_PARAM = "ls"
  private val VERSION_PARAM = "v"
  private[realtime] val SHUTDOWN_INVALID = Shutdown(MissingNamespace.reason)
  /**
   * Each thread gets its own RandGen, so session ids are generated without sharing one generator
   * across threads.
   */
  private val RANDOM_GENERATOR: FastThreadLocal[RandGen] = new FastThreadLocal[RandGen]() {
    protected override def initialValue: RandGen = {
      new RandGen
    }
  }
  private val SESSION_ID_LENGTH = 32
}

class RealtimeClientManager(nsSystem: NamespaceSystem) extends Logging {
  /**
   * incrementAndGet on a start of 0 means the first client id handed out is 1.
   */
  private[this] val nextClientId: AtomicInteger = new AtomicInteger(0)
  @VisibleForTesting
  private[realtime] val sessionMap: SessionMap = new SessionMap
  GlobalStats.addRealtimeClientsGauge(() => sessionMap.size)

  /**
    * Given a request for a realtime connection, find the existing RealtimeClient if it's a reconnection,
    * or create a new one.
    */
  def getClient(req: NamespaceRequest, bundle: NamespaceBundle)(transportFn: TransportFn): Result[ConnectionMessage, Future[RealtimeClient]] = {

    import RealtimeClientManager._

    // Result short-circuits on the first Error, so a failed version check returns its Shutdown
    // before any old session is closed or a client is created.
    for {
    /* Ensure we get a proper version string */
      integer <- checkVersion(Option(req.params.get(VERSION_PARAM)))

      /* Get an existing, or create a new RealtimeClient */
      client <- handleSession(Option(req.params.get(SESSION_PARAM)),
        Option(req.params.get(LAST_SESSION_PARAM)),
        req.clientInfo,
        Local(nsSystem.hostInfo),
        transportFn,
        bundle)
    } yield client
  }

  def localHostname: QualifiedHostname = nsSystem.hostInfo.qualifiedHostname

  private[this] def findAndCloseSession(sessionId: Option[String]): Unit = {
    sessionId.foreach(s => {
      sessionMap.get(s).foreach { client =>
        client.close()
      }
    })
  }

  /**
   * Only a base-10 value exactly equal to PROTOCOL_MIN_VERSION passes; a missing parameter, a
   * non-numeric string such as "abc" or any other number yields Shutdown(VERSION_MISMATCH).
   */
  private[this] def checkVersion(versionString: Option[String]): Result[ConnectionMessage, Int] = {
    val maybeVersion = for {
      version <- versionString
      versionNum <- Ints.tryParseBase10(version) if versionNum == Transport.PROTOCOL_MIN_VERSION
    } yield versionNum
    maybeVersion.orError(Shutdown(Transport.VERSION_MISMATCH))
  }

  /** Get an existing, or create a new RealtimeClient */
  private[this] def handleSession(session: Option[String], oldSession: Option[String], clientInfo: ClientInfo, ownership: OwnershipState, createTransport: TransportFn, bundle: NamespaceBundle): Result[ConnectionMessage, Future[RealtimeClient]] = {
    // The last session is closed before the requested session is looked at, so it is closed even
    // when that lookup then fails with a Reset.
    findAndCloseSession(oldSession)

    session match {
      // A session id that is not in the map yields a Reset pointing at this host, not a new
      // client.
      case Some(existingSession) =>
        // Connect to an existing session
        sessionMap.get(existingSession) match {
          // Reconnection reuses the client: a fresh transport is built for it and the result is an
          // already completed future.
          case Some(existingClient) =>
            val transport = createTransport(existingClient)
            existingClient.onNewTransport(transport)
            Value(Future.successful(existingClient))

          // Client specified a previous session, but we don't have it
          case None => Error(Reset(ownership.qualifiedHostname))
        }

      case None =>
        /* We didn't receive a session, so we're going to create a new RealtimeClient */
        Value(newClient(bundle, ownership, clientInfo, createTransport))
    }
  }

  /**
    * Create a new RealtimeClient, and do some book keeping around that
    */
  private[this] def newClient(bundle: NamespaceBundle, ownership: OwnershipState, clientInfo: ClientInfo, transportFn: TransportFn): Future[RealtimeClient] = {
    val sessionId = newSessionId()

    val client = new RealtimeClient(
      bundle.stats,
      sessionId,
      clientInfo,
      nextClientId.incrementAndGet(),
      sessionMap,
      nsSystem.hostInfo
    )

    // The client is registered before its transport and data client exist, so it is in the map
    // while the data client future is still pending.
    sessionMap.put(sessionId, client)

    val transport = transportFn(client)
    client.onInitialTransport(transport)

    // Only delayed visible failures are recovered here, and only to rethrow the same exception
    // once resetDelay has elapsed on the transport's executor, so the handling below sees it late.
    FutureExtensions(DataClient(client, bundle, clientInfo.isForgeRequest)(transport.executionContext, transport.protocol).recoverWith {
      case e @ VisibleOperationFailureException(d: VisibleDelayedFailure) =>
        // If we failed with a delay, we'll schedule our failure to happen after that time elapses.
        val p = Promise[DataClient]()
        transport.eventExecutor.schedule(d.resetDelay) {
          p.failure(e)
        }
        p.future
    }(transport.executionContext)).transformTry {
      // The client is marked connected and counted before the future completes with it.
      case Success(dc) =>
        client.onConnected(dc)
        logConnection(bundle.stats, clientInfo)
        Success(client)

      // A moved namespace resets the client to the new owner rather than to this host.
      case Failure(f: NamespaceMovedException) =>
        client.reset(f.newOwner)
        Failure(f)

      case Failure(f@VisibleOperationFailureException(reason)) =>
        reason match {
          // These reasons end the client for good, passing the reason text to shutdownClient.
          case HitConcurrentsLimit(_) | OverBillingQuota(_) | MissingNamespace | DatabaseDisabledByUser(_) | DatabaseDowngraded(_) | TooManyRequestsWithDelay(_) =>
            client.shutdownClient(reason.reason)

          // Unavailability resets the client to this host.
          case Unavailable(_) | UnavailableWithDelay(_, _) =>
            client.reset(ownership.qualifiedHostname)

          // Any other visible reason is logged as a warning and also resets to this host.
          case _ =>
            warn(s"Unhandled VisibleOperationFailure for ${bundle.ns}", f)
            client.reset(ownership.qualifiedHostname)
        }
        Failure(f)

      // Any other error is logged at most once per minute through the namespace stats, and the
      // client is reset to this host; every failure branch still returns a Failure.
      case Failure(f: Throwable) =>
        bundle.stats.doOncePer(
          1.minute,
          error(s"Failed to create data client for ${bundle.ns}", f),
          "9dnciEATmWLGPe5ppQnsQ+MRoaE=")
        client.reset(ownership.qualifiedHostname)
        Failure(f)
    }(transport.executionContext)
  }

  /**
   * A Forge request only bumps the Forge count; other requests log their user agent, and nothing
   * is logged when none was sent.
   */
  private[this] def logConnection(nsStats: com.firebase.core.stats.NamespaceStats, clientInfo: ClientInfo): Unit = {
    if (clientInfo.isForgeRequest) {
      nsStats.logForgeClientCount()
    } else {
      clientInfo.userAgent.foreach(ua => {
        nsStats.logUserAgentConnected(ua)
      })
    }
  }

  /**
   * The id is a secure random password of SESSION_ID_LENGTH (32) from the calling thread's
   * generator.
   */
  private[this] def newSessionId() = RealtimeClientManager.RANDOM_GENERATOR.get.getSecureRandomPassword(RealtimeClientManager.SESSION_ID_LENGTH)
}
