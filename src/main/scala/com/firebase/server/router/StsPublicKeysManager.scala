package com.firebase.server.router

import java.net.URI
import java.time.Clock
import java.util.concurrent.{ScheduledExecutorService, TimeUnit}

import com.firebase.core.security.{JwkSet, SecureTokenServiceClient}
import com.firebase.core.stats.GlobalStats
import com.firebase.util.logging.Logging
import com.firebase.util.time.UnixMilliseconds
import com.google.common.annotations.VisibleForTesting

import scala.concurrent.{Await, ExecutionContext, Future, Promise}
import scala.concurrent.duration.{Duration, _}
import scala.util.{Failure, Success}

/**
  * This class manages the lifecycle of the Secure Token Service (Sts) keys. Once instantiated,
  * it must be started by calling start().
  *
  * The keys are fetched asynchronously. Users can access the keys by calling publicKeys(), but
  * these will be empty until initialized.
  *
  * The fetching is scheduled on a ScheduledExecutorService, which is passed into the constructor.
  *
  * If new keys cannot be fetched asynchronously, then the previous keys will be used.
  */
object StsPublicKeysManager {

  /**
    * We expect keys to be available at this URL. We only support HTTPS.
    */
  final val URL = URI
    .create("https://www.googleapis.com/service_accounts/v1/jwk/securetoken@system.gserviceaccount.com")
    .ensuring(_.getScheme == "https")

  private sealed abstract class StsKeysManagerState {
    /**
     * The time is set when a state is created, so each transition builds a new instance to restart
     * the gauge timer.
     */
    val startTime: UnixMilliseconds = System.currentTimeMillis()
  }
  private case class StsKeysManagerFetching() extends StsKeysManagerState
  private case class StsKeysManagerWaiting()  extends StsKeysManagerState

  private class LoggingExecutionContext(executor: ScheduledExecutorService)
      extends ExecutionContext
      with Logging {

    override def execute(runnable: Runnable): Unit = executor.execute(runnable)

    override def reportFailure(cause: Throwable): Unit =
      error(s"Failure in Sts Keys fetcher!", cause)
  }

  object FutureTimeoutException
      extends concurrent.TimeoutException("HTTP request never completed; future timed out!")
}

class StsPublicKeysManager(fetcher: JsonWebKeyFetcher, executor: ScheduledExecutorService)(
    implicit clock: Clock = Clock.systemUTC())
    extends SecureTokenServiceClient
    with Logging {

  import StsPublicKeysManager._

  implicit val executorContext: ExecutionContext = new LoggingExecutionContext(executor)

  protected val MAX_WAIT_BETWEEN_REFRESH: FiniteDuration = 1.hour
  protected val WAIT_AFTER_FAILURE: FiniteDuration       = 1.minute

  @volatile
  private var _publicKeys: JwkSet = JwkSet.empty

  // Keep track of state for monitoring
  @volatile
  private var state: StsKeysManagerState = StsKeysManagerWaiting()

  // Gauges so we can monitor how long we have been waiting/fetching keys, per service name
  GlobalStats.registerStsFetchGauge(
    fetcher.serviceName, {
      state match {
        case StsKeysManagerWaiting() => 0
        case s: StsKeysManagerFetching =>
          System.currentTimeMillis() - s.startTime
      }
    }
  )
  GlobalStats.registerStsWaitGauge(
    fetcher.serviceName, {
      state match {
        case StsKeysManagerFetching() => 0
        case s: StsKeysManagerWaiting =>
          System.currentTimeMillis() - s.startTime
      }
    }
  )

  /**
   * Returns JwkSet.empty until the first fetch succeeds.
   */
  override def publicKeys = _publicKeys

  /**
    * Call to start the manager. Makes an initial attempt to load keys.
    *
    * @param waitForInitAtMost The amount of time to wait for an initial fetch of the keys.
    *                          Can be zero to not wait at all. If the initial fetch takes
    *                          longer than this period, then it does not cancel it; it simply
    *                          returns, and the fetching continues asynchronously.
    */
  def start(waitForInitAtMost: Duration): Unit = {
    // Initialize asynchronously
    val futureResponse = refreshKeys()

    // Await.result rethrows the fetch failure or a TimeoutException, so start can throw when the
    // wait is positive.
    if (waitForInitAtMost > 0.seconds) {
      // Block until the initialization has finished (or we time out)
      Await.result(futureResponse, waitForInitAtMost)
    }
  }

  /**
    * Fetches keys asynchronously, scheduling a refresh afterwards.
    */
  private def refreshKeys(): Future[Unit] =
    try {
      // Track that we are now fetching keys (for monitoring)
      state = StsKeysManagerFetching()

      val futureResponse =
        // The fetch itself is never cancelled. If the 10-second timeout wins, a late fetch result
        // is dropped and the failure path schedules a retry in one minute.
        Future.firstCompletedOf(List(fetcher.fetchKeys(), timeoutFuture()))

      futureResponse.onComplete {
        case Success(resp) =>
          // Keys are replaced only on success, so a failed fetch keeps serving the previous set.
          _publicKeys = resp.jwkSet

          // As a safety precaution, we fetch new keys periodically regardless
          // of what the server says (at most one hour between fetches).
          val expireAfterMillis = math.max(resp.expiration - clock.millis(), 0)

          info(s"Successfully fetched STS public keys for ${fetcher.serviceName} " +
            s"(expire in ${expireAfterMillis.milliseconds})")
          // Waits until the keys expire, capped at one hour. An expiration six hours away gives
          // 3_600_000 ms. An expiration already passed gives 0, which refetches at once.
          scheduleFetch(math.min(expireAfterMillis, MAX_WAIT_BETWEEN_REFRESH.toMillis))

        case Failure(e) => {
          error(s"Failed to fetch STS public keys for ${fetcher.serviceName}", e)
          scheduleFetch(WAIT_AFTER_FAILURE.toMillis)
        }
      }

      // Swallow the response to match the return type of Future[Unit]
      futureResponse.map(_ => Unit)

    } catch {
      // Catches a synchronous throw, such as one from fetchKeys before any future exists. It still
      // schedules the next fetch so the refresh chain keeps running.
      case e: Throwable =>
        error(s"Exception while fetching STS public keys for ${fetcher.serviceName}", e)
        scheduleFetch(WAIT_AFTER_FAILURE.toMillis)
        Future.failed(e)
    }

  @VisibleForTesting
  protected def timeoutFuture(): Future[JsonKeysResponse] = {
    val timeoutPromise = Promise[JsonKeysResponse]

    val doTimeoutTask = new Runnable() {
      override def run(): Unit = {
        // The timer task runs even after a successful fetch. Nothing else completes this promise,
        // so failure is called at most once.
        timeoutPromise.failure(FutureTimeoutException)
      }
    }

    val timeout = 10.seconds
    executor.schedule(doTimeoutTask, timeout.length, timeout.unit)

    timeoutPromise.future
  }

  /**
    * Schedules a fetch to occur in the future.
    */
  private def scheduleFetch(afterMillis: Long): Unit = {
    info(s"Scheduling fetch for ${fetcher.serviceName} in $afterMillis ms")

    // Track that we are now waiting for keys (for monitoring)
    state = StsKeysManagerWaiting()

    // Each refresh schedules exactly one follow-up, so every call to start runs its own endless
    // refresh chain.
    executor.schedule(new Runnable {
      override def run(): Unit = refreshKeys()
    }, afterMillis, TimeUnit.MILLISECONDS)
  }
}
