/*
 * Defines the results a namespace operation can produce. A root OperationResult branches into
 * visible results (successes, failures with a reason string, and wrong-server answers), suspension
 * results and their exceptions, and internal outcomes such as deferred, ignored or simulated.
 * Visible failures may add extra response fields or a reset delay. NamespaceFailure wraps a
 * Throwable with a recovery handler, backoff strategy and alert flag, and its companion turns
 * known exceptions into those settings. The sealed traits must have all their subtypes in this
 * file, so the compiler can check matches over them for missing cases.
 */
package com.firebase.core.namespace

import java.util.concurrent.ConcurrentLinkedQueue

import akka.actor.ActorRef
import com.firebase.core.persistence.backend.fbkv.MembershipSet
import com.firebase.core.persistence.{CacheSizeExceededException, CachePreservingOperationFailureException, FbkvFailureException}
import com.firebase.util.backoffStrategy.{BackoffStrategy, EvenBackoffStrategy, NoRetriesBackoffStrategy}
import com.firebase.util.collections.path._
import com.firebase.util.data.{DataSnapshotNode, IndexDefinition}
import com.firebase.util.validate.ErrorStrings
import com.firebase.util.misc.OperationCancelledException

import scala.collection.immutable.Queue
import scala.concurrent.duration._
import com.firebase.core.util.{DomainInfo, Hostname, QualifiedHostname}
import com.firebase.util.logging.Logging

/**
  * Models an abstract operation result, internal to the server.
 */
trait OperationResult

  /**
   * Subtypes in this file include OperationSuccess, every VisibleOperationFailure and both
   * WrongServerResult cases.
   */
  trait VisibleOperationResult extends OperationResult

    /**
     * Extra response fields default to none. Among the failures here, only WrongRegion overrides
     * them, adding a correctUrl entry.
     */
    sealed trait VisibleOperationFailure extends VisibleOperationResult with OperationFailure {
      def responseFields: Map[String, String] = Map.empty
    }

        // Extended here by OverBillingQuota and HitConcurrentsLimit.
        sealed trait QuotaExceeded extends VisibleOperationFailure

        // Extended here by DataStale, DataNotStale and InvalidMembershipChange.
        sealed trait PreconditionFailed extends  VisibleOperationFailure

        // The self-type means this can only be mixed into a VisibleOperationFailure. Here it is
        // mixed into TooManyRequestsWithDelay and UnavailableWithDelay.
        sealed trait VisibleDelayedFailure { this: VisibleOperationFailure =>
          def resetDelay: FiniteDuration
        }

  /**
   * Not a failure subtype. The two hostnames may differ: MigratedRegion returns the same host for
   * both, while NamespaceMoved qualifies the owner in two ways.
   */
  sealed trait WrongServerResult extends VisibleOperationResult {
    /**
      * The hostname that should be given to the client so that we can tell it where
      * to put the `ns` param for the websocket connect
      */
    def redirectHostname: QualifiedHostname

    /**
      * The hostname that we can proxy the connection to, so that the ns lives in this region
      */
    def proxyHostname: QualifiedHostname
  }

  /**
    * Models an operation which has affected the namespace state
    */
  case class OperationSuccess(data: Any) extends VisibleOperationResult

  /**
   * Each exception embeds the offending envelope in its message through string interpolation.
   */
  object SuspendedResult {
    case class SuspendedWhileBatchingException(env: NamespaceEnvelope)
      extends RuntimeException(s"Operation was suspended downstream but cannot be suspended for write batching: $env")
    case class SuspensionUnsupportedForEnvelopeException(env: NamespaceEnvelope)
      extends RuntimeException(s"Operation was suspended downstream but not suspendable: $env")
    /**
     * Varargs, so env is a Seq and the message shows every envelope passed.
     */
    case class SuspensionDisabledException(env: NamespaceEnvelope*)
      extends RuntimeException(s"Suspension is disabled but operation(s) was(were) suspended downstream: $env")
    case class SuspendedFailureUnhandled(env: NamespaceEnvelope)
      extends RuntimeException(s"Operation was suspended downstream but unhandled: $env")
  }

  /**
   * An OperationResult that is not a VisibleOperationResult.
   */
  case class SuspendedResult(env: SuspendedEnvelope) extends OperationResult

  object SuspendedEnvelopeBatchException {
    // Copies the queue's current contents into an immutable queue
    def fromQueue(parent: ConcurrentLinkedQueue[(ActorRef, SuspendedEnvelope)]): SuspendedEnvelopeBatchException = {
      // Built by appending, so the immutable queue keeps the concurrent queue's iteration order.
      var q = Queue.empty[(ActorRef, SuspendedEnvelope)]
      // ConcurrentLinkedQueue iteration is weakly consistent. Elements added or removed while this
      // runs may or may not be included, and it never throws ConcurrentModificationException.
      parent.forEach(pair => q = q :+ pair)
      SuspendedEnvelopeBatchException(q)
    }
  }

  /**
   * Extends Throwable directly rather than Exception, so handlers that catch only Exception will
   * not catch it.
   */
  case class SuspendedEnvelopeBatchException(suspended: Iterable[(ActorRef, SuspendedEnvelope)]) extends Throwable

  /**
   * A failure, but not a visible one, so it sits outside the sealed VisibleOperationFailure
   * hierarchy.
   */
  case object OperationSimulated extends OperationFailure {

    override val reason: String = "Simulated operation has no result"
  }

  /**
   * Neither success nor failure.
   */
  case object OperationDeferred extends OperationResult

  /**
   * Neither success nor failure.
   */
  case object OperationResponseIgnored extends OperationResult

object OperationResponseData {
  private val WARNINGS_KEY = "w"
  val Empty = Map.empty
  /**
   * All warnings live under the single short key; this entry's value is a one-element list.
   */
  val NO_INDEX_WARNING = Map(WARNINGS_KEY -> List("no_index"))
}

/**
 * The reason text and the correctUrl field use the same https prefix followed by newHost.fqdn.
 */
case class WrongRegion(newHost: QualifiedHostname) extends VisibleOperationFailure {
  override def reason = "Database lives in a different region. Please change your database URL to https://" +
    newHost.fqdn
  override def responseFields = Map("correctUrl" -> ("https://" + newHost.fqdn))

  def qualifiedHostname: QualifiedHostname = newHost
}

/**
 * Redirect and proxy both point at newHost.
 */
case class MigratedRegion(newHost: QualifiedHostname) extends WrongServerResult {
  override def redirectHostname: QualifiedHostname = newHost

  override def proxyHostname: QualifiedHostname = newHost
}

  /**
    * Represents a namespace that was moved to a new host/region.
    * @param newOwner - The host, relative to our domain type, of the owner of the namespace
    * @param domainInfo - The domain info type, for constructing hostnames
    */
  case class NamespaceMoved(newOwner: Hostname, domainInfo: DomainInfo) extends WrongServerResult {
    // The hostnames used here MAY or MAY NOT be the same hostname
    override def redirectHostname: QualifiedHostname = domainInfo.qualify(newOwner)

    /**
     * Built with qualifyInternal instead, so it can differ from the redirect host.
     */
    override def proxyHostname: QualifiedHostname = domainInfo.qualifyInternal(newOwner)

    /**
     * An alias for the redirect host. domainName below is therefore taken from the client-facing
     * name, not the proxy one.
     */
    def qualifiedHostname: QualifiedHostname = redirectHostname

    def domainName: String = qualifiedHostname.domainName
  }

  case class DatabaseDisabledByUser(ns: String) extends VisibleOperationFailure {
    override def reason = s"The Firebase database '$ns' has been disabled by a database owner."

  }
  case class DatabaseDeactivated(ns: String) extends VisibleOperationFailure {
    override def reason = s"The Firebase database '$ns' has been deactivated."
  }
  case class DatabaseDowngraded(ns: String) extends VisibleOperationFailure {
    override def reason = s"The Firebase database '$ns' has be downgraded by " +
      "a database owner. If you are an owner, consider upgrading."

  }
  /**
   * The reason is a constructor val that overrides the abstract def.
   */
  case class   InternalError(override val reason: String) extends VisibleOperationFailure

  case object  MissingNamespace extends VisibleOperationFailure {
    override def reason: String = "Firebase error. Please ensure that you have the" +
      " URL of your Firebase Realtime Database instance configured correctly."

  }

  case class   InvalidParameters(reason: String) extends VisibleOperationFailure
  case class   Unauthorized(reason: String) extends VisibleOperationFailure
  case class   InvalidOperation(reason: String) extends VisibleOperationFailure
  case class   InvalidState(reason: String) extends VisibleOperationFailure
  case object  TriggerPayloadTooLarge extends VisibleOperationFailure {
    override def reason: String = ErrorStrings.ERROR_MSG_EXCEEDS_TRIGGER_MAX_SIZE
  }
  case object  TooManyTriggers extends VisibleOperationFailure {
    override def reason: String = ErrorStrings.ERROR_MSG_EXCEEDS_MAX_TRIGGERS_PER_WRITE}
  case object  TooManyRequests extends VisibleOperationFailure {
    override def reason = ErrorStrings.ERROR_MSG_TOO_MANY_REQUESTS
  }

  /**
   * Same message as TooManyRequests, plus a resetDelay.
   */
  case class   TooManyRequestsWithDelay(resetDelay: FiniteDuration) extends VisibleOperationFailure with VisibleDelayedFailure {
    override def reason = ErrorStrings.ERROR_MSG_TOO_MANY_REQUESTS
  }

  /**
   * A singleton subclass with a fixed one-minute delay. Under case-class equality, it compares
   * equal to TooManyRequestsWithDelay(1.minute).
   */
  object DeadActor extends TooManyRequestsWithDelay(1.minute)

  case object  DataTooLarge extends VisibleOperationFailure {
    override def reason: String = ErrorStrings.ERROR_MSG_DATA_SIZE_EXCEEDS_MAXIMUM
  }
  case object  WriteTooLarge extends VisibleOperationFailure {
    override def reason: String = ErrorStrings.ERROR_MSG_WRITE_SIZE_EXCEEDS_MAXIMUM
  }
  case object  DepthTooLarge extends VisibleOperationFailure {
    override def reason: String = ErrorStrings.ERROR_MSG_PATH_DEPTH_EXCEEDS_MAXIMUM
  }
  case object  PathTooLong extends VisibleOperationFailure {
    override def reason: String = ErrorStrings.ERROR_MSG_PATH_LENGTH_EXCEEDS_MAXIMUM
  }
  case class   InvalidToken(reason: String) extends VisibleOperationFailure
  case class   ExpiredToken(tokenType: String) extends VisibleOperationFailure {
    override def reason: String = tokenType + " token is expired"
  }
  case class   Unavailable(reason: String) extends VisibleOperationFailure
  /**
   * Unlike TooManyRequestsWithDelay, the caller supplies both the message and the delay.
   */
  case class   UnavailableWithDelay(reason: String, resetDelay: FiniteDuration) extends VisibleOperationFailure
    with VisibleDelayedFailure
  case class   ActionNotTaken(reason: String) extends VisibleOperationFailure
  case class   IndexNotDefined(path: Path, required: IndexDefinition[_])
      extends VisibleOperationFailure {
    /**
     * The message embeds the required definition's toString and the path string with a leading
     * slash, telling the user what to add to the rules.
     */
    override def reason: String = s"""Index not defined, add ".indexOn": "${required.toString}",""" +
      s""" for path "/${path.toPathString}", to the rules"""
  }

  /**
   * newData and newHash are carried for callers, but the reason text does not include them.
   */
  case class   DataStale(newData: DataSnapshotNode, newHash: String) extends PreconditionFailed {
    //TODO: We need to include newData
    override def reason: String = "Transaction ETag does not match"
  }

  /**
   * data is carried, but the reason text does not include it.
   */
  case class   DataNotStale(data: DataSnapshotNode) extends PreconditionFailed {
    //TODO: We need to include data
    override def reason: String = "Transaction ETag does match"
  }

  case class InvalidMembershipChange(validationErr: String) extends PreconditionFailed {
    /**
     * Prefixes the validation text, so every message starts with the same phrase.
     */
    override def reason: String = {
      s"membership change cannot perform due to $validationErr"
    }
  }

  object InvalidMembershipChange {
    /**
     * Both sets appear in the message through their toString.
     */
    def mismatch(expected: MembershipSet, actual: MembershipSet) = {
      InvalidMembershipChange(s"Expected membership ($expected) set did not match actual ($actual)")
    }

    /**
     * Shared instances for two fixed causes, so callers can reuse them without building new ones.
     */
    val backgroundChangeInFlight = InvalidMembershipChange("currently performing a membership change")
    val wrongPersistenceLayer = InvalidMembershipChange("not replicated fbkv persistence")
  }

  case class   OverBillingQuota(ns: String) extends QuotaExceeded {
    override def reason = s"The Firebase database '$ns' has " +
      "exceeded its quota limit and has been temporarily disabled. " +
      "See https://firebase.google.com/support/faq/#database-overquota for more information."
  }

  case class   HitConcurrentsLimit(ns: String) extends QuotaExceeded {
    override def reason = s"The Firebase database '$ns' has reached its peak connections limit. " +
      "If you are the Firebase owner, consider upgrading."
  }

  /**
   * Shared results. UNAVAILABLE and UNAVAILABLE_WITH_DELAY have the same message, but only the
   * latter carries a 30-second reset delay. DEADLINE_EXCEEDED reuses the Unavailable type with a
   * timeout message.
   */
  object OperationResult {
    val DEFAULT_SUCCESS = OperationSuccess("")
    val PERMISSION_DENIED = Unauthorized("Permission denied")
    val UNAVAILABLE = Unavailable("Firebase database instance is inactive")
    val UNAVAILABLE_WITH_DELAY = UnavailableWithDelay("Firebase database instance is inactive", 30 seconds)
    val DEADLINE_EXCEEDED = Unavailable("Request has timed out")
    val INTERNAL_ERROR = InternalError("An internal error occurred")
  }

  /* Operation Failure Results */

  sealed trait OperationFailure extends OperationResult {
    def reason: String
  }

    object NamespaceFailure extends Logging {
      type RecoveryHandler = () => Unit

      /**
       * The default recoveryStrategy for every NamespaceFailure that does not pass one.
       */
      val DEFAULT_STRATEGY: BackoffStrategy = EvenBackoffStrategy(30.seconds, 20)
      /**
       * Cases are tried in order and the first match wins. A
       * CachePreservingOperationFailureException is unwrapped only once, and its cause gets all
       * defaults without being reclassified. So a preempted fbkv failure arriving as that cause
       * would still alert and use DEFAULT_STRATEGY.
       */
      def when(ex: Throwable): NamespaceFailure = ex match {
        /**
          * Passes along the underlying failure from fbkv.
          */
        case e: CachePreservingOperationFailureException =>
          NamespaceFailure(e.cause)
        /**
          * No alert for cache size exceeded failures; the recovery is a no-op.
          */
        case e: CacheSizeExceededException =>
          NamespaceFailure(e, alert = false)
        /**
          * This exception being thrown means we have a bug -- an operation was canceled and it tried to fail rather
          * than no-op.
          */
        case e: OperationCancelledException =>
          // Logs at error level with a fresh IllegalStateException to capture a stack trace. It
          // still returns a default failure that alerts and retries.
          error("Namespace failure caused by canceled operation. This should never happen", new IllegalStateException)
          NamespaceFailure(e)
        /**
          * Preempted fbkv failures are not retried and don't alert.
          */
        case e: FbkvFailureException if e.isPreempted =>
          NamespaceFailure(e, recoveryStrategy = NoRetriesBackoffStrategy, alert = false)

        // Any other throwable, including an FbkvFailureException that is not preempted, gets the
        // no-op handler, DEFAULT_STRATEGY and alert = true.
        case rawFailure =>
          NamespaceFailure(rawFailure)
      }
  }


  /**
   * Defaults are a no-op recovery handler, the companion's DEFAULT_STRATEGY, and alerting enabled.
   * The companion's when chooses non-default values for specific exceptions.
   */
  case class NamespaceFailure(
    exception: Throwable,
    recoveryHandler: NamespaceFailure.RecoveryHandler = { () => /*NOOP*/ },
    recoveryStrategy: BackoffStrategy = NamespaceFailure.DEFAULT_STRATEGY,
    alert: Boolean = true
  ) extends OperationFailure {
    /**
     * Taken from the Throwable's message, which is null for exceptions created without one.
     */
    override def reason: String = exception.getMessage

    /**
     * Recovery then runs the current handler first and next after it.
     */
    def withNextRecoveryHandler(next: NamespaceFailure.RecoveryHandler): NamespaceFailure =
      // The existing handler is captured in the closure, so chaining a then b runs a first and b
      // second. If a throws, b does not run. The original instance is left unchanged.
      copy(recoveryHandler = { () => recoveryHandler(); next() })
  }
