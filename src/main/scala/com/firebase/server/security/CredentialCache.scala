/*
 * Caches a service account credential from a CredentialExchanger and refreshes it on the event
 * loop group. create starts a self-rescheduling refresh loop, while createLazy refreshes once in
 * the background and afterwards only on demand, when credential finds the value missing or near
 * expiry. Both paths write the same atomic slot and call afterRefresh on success.
 */
package com.firebase.server.security

import com.firebase.core.namespace.gcp.ServiceAccountCredential
import com.firebase.server.router.NettyExecutionContext.eventLoopToExecutionContext
import com.firebase.server.util.ScheduledExecutorServiceExtensions

import com.firebase.util.logging.Logging
import io.netty.channel.EventLoopGroup

import java.util.concurrent.atomic.{AtomicBoolean, AtomicReference}

import scala.concurrent.duration._
import scala.concurrent.Future
import scala.util.{Failure, Success}

class CredentialCache private (
  credentialExchanger: CredentialExchanger,
  eventLoopGroup: EventLoopGroup,
  name: String
) extends Logging {

  implicit private val context = eventLoopToExecutionContext(eventLoopGroup)

  import com.firebase.server.security.CredentialCache._

  /**
   * Invoked right after each successful refresh stores the new credential, on whichever thread ran
   * that refresh.
   */
  var afterRefresh: () => Unit = () => ()

  private val _credential = new AtomicReference[Option[ServiceAccountCredential]](None)
  private val _refreshInflight = new AtomicBoolean(false)

  /**
   * Returns the cached value without waiting. If it is absent or has 10 seconds or less left, a
   * background refresh starts, but the old value, possibly None or nearly expired, is still
   * returned.
   */
  final def credential: Option[ServiceAccountCredential] = {
    val c = _credential.get
    if (!c.exists(_.timeLeft > PROACTIVE_REFRESH)) {
      refreshCredential()
    }
    c
  }

  def refreshCredential(): Future[Unit] = {
    // Only the caller that flips the flag from false to true starts a refresh. Concurrent callers
    // get an already completed future and do not wait for the in-flight one.
    if (_refreshInflight.compareAndSet(false, true)) {
      Future {
        info(s"Explicitly refreshing $name oauth token, triggered explicitly")
        credentialExchanger.refresh match {
          case Success(cred) =>
            _credential.set(Some(cred))
            afterRefresh()
            val expireIn = cred.timeLeft
            info(s"Explicitly refreshed $name oauth token, expiring in $expireIn")
          case Failure(t) =>
            error(s"Error explicitly refreshing $name oauth token", t)
        }
        _refreshInflight.set(false)
      }
    } else {
      Future.unit
    }
  }

  private def scheduledRefreshCredential(): Unit = {
    credentialExchanger.refresh match {
      case Success(cred) =>
        _credential.set(Some(cred))
        afterRefresh()
        val expireIn = cred.timeLeft
        // The next refresh comes at half the remaining lifetime, e.g. 60 minutes left gives 30
        // minutes. An already expired credential clamps to zero and refreshes at once.
        val nextRefresh = expireIn.max(Duration.Zero) * REFRESH_DELAY_RATIO
        info(s"Scheduled refreshed $name oauth token, expiring in $expireIn, next refresh in $nextRefresh")
        ScheduledExecutorServiceExtensions(eventLoopGroup).schedule[Unit](nextRefresh)(scheduledRefreshCredential())

      case Failure(t) =>
        error(
          s"Error scheduled refreshing $name oauth token, retrying in $REFRESH_FAILURE_DELAY",
          t
        )
        ScheduledExecutorServiceExtensions(eventLoopGroup).schedule[Unit](REFRESH_FAILURE_DELAY)(scheduledRefreshCredential())
    }
  }
}

object CredentialCache extends Logging {

  private val REFRESH_DELAY_RATIO = 0.5
  private val REFRESH_FAILURE_DELAY = 10.seconds
  private val PROACTIVE_REFRESH = 10.seconds

  /**
    * Creates a new CredentialCache and schedules a recurring credential refresh
    */
  def create(
    credentialExchanger: CredentialExchanger,
    eventLoopGroup: EventLoopGroup,
    name: String
  ): CredentialCache = {
    val cache = new CredentialCache(credentialExchanger, eventLoopGroup, name)

    // Runs the first exchange synchronously on the caller's thread, so the cache already holds a
    // credential on return if that exchange succeeded.
    cache.scheduledRefreshCredential()

    cache
  }

  /**
    * Creates a new CredentialCache that refreshes once now and afterwards
    * only when a credential is requested and missing or about to expire.
    */
  def createLazy(
    credentialExchanger: CredentialExchanger,
    eventLoopGroup: EventLoopGroup,
    name: String
  ): CredentialCache = {
    val cache = new CredentialCache(credentialExchanger, eventLoopGroup, name)

    cache.refreshCredential()

    cache
  }
}
