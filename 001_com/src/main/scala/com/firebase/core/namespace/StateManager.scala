package com.firebase.core.namespace

import com.firebase.core.metadata.{ MetadataFields, NamespaceMetadata, Paused }
import com.firebase.core.namespace.OperationResult._
import com.firebase.core.persistence.data.LeaseChecker
import com.firebase.core.stats.{ GlobalStats, NamespaceStats }
import com.firebase.util.logging.Logging
import com.firebase.util.misc.Provider
import com.firebase.util.result._
import scala.concurrent.{ ExecutionContext, Future }
import scala.concurrent.duration._
import scala.util.{ Failure, Success, Try }

object StateManager {
  /**
    * Possible operating states for a Namespace.
    *
    * ACTIVE: the ordinary operating mode.
    *
    * SHUTDOWN: the namespace has been shut down.
    *
    * TRANSIENT_PAUSED: the namespace is paused via a super-user request.
    *   After a timeout, it moves back into ACTIVE.
    *
    * FAILED: a namespace failure has occurred; external requests fail
    *   until the failure is recovered from.
    */
  sealed trait TransientState {
    def name: String
  }

  case object Active extends TransientState {
    override val name: String = "active"
  }

  case object Shutdown extends TransientState {
    override val name: String = "shutdown"
  }

  case class TransientPaused(id: String) extends TransientState {
    override val name: String = s"transient_paused($id)"
  }

  val TRANSIENT_PAUSE_TIMEOUT: FiniteDuration = 50.seconds

  case class TransientFailed(failure: NamespaceFailure) extends TransientState {
    override val name: String = "failed"
  }


  /**
    * Callbacks to the namespace.  Use this interface to execute specified side
    * effects on a StateManager thread safe way given the changes in state.
    */
  trait Listener {

    /**
      * Accessor for getting the latest lease information.
      */
    def leaseChecker: LeaseChecker

    /**
      * Schedules a message to be delivered to the namespace after the delay.
      */
    def schedule(delay: FiniteDuration, msg: NamespaceEnvelope): Unit
    
    /**
      * Resets the namespace.
      */
    def reset(runOnDisconnects: Boolean): Unit

    /**
      * Reactivates the namespace.
      */
    def reactivate(): Unit
  }
}

/** Tracks the Namespace's status and possible failures as well as
  * performs various state transitions on the Namespace through
  * callbacks on the listener.
  * 
  * It needs to coordinate with the namespace progress via the
  * listener interface.
  */
private[namespace] class StateManager(
    metadata: Provider[NamespaceMetadata],
    listener: StateManager.Listener,
    stats: NamespaceStats) extends Logging {
  
  import StateManager._
  
  val ns = metadata.get().namespace
  
  private var state: TransientState = Active

  /**
   * Declared after state because status reads state during construction; reordering would leave
   * state null and the match would throw a MatchError.
   */
  private var curStatus: Status = status

  // Registered after curStatus is set, so every metadata change is compared against a real
  // previous status and can trigger reset or reactivate callbacks.
  metadata.subscribe((_, _) => syncStatus())
  
  /**
   * The external status folds transient state and metadata together; for example, Active with
   * paused metadata yields Shutdown, and Active over usage limits yields Reset.
   */
  private def status: Status = {
    state match {
      case Active =>
        val md = metadata.get()
        if (md.state.value == Paused) {
          Status.Shutdown
        } else {
          //Even if the namespace is not paused, checkActive() tells us if it's time to turn it back on.
          //The result is just the delay until the next time it's active, but we don't care about that.
          if (md.checkActive(isExemptFromLimits = false).isDefined) {
            Status.Reset
          } else {
            Status.Active
          }
        }
      case Shutdown => Status.Shutdown
      case TransientPaused(_) => Status.Reset
      case TransientFailed(_) => Status.Shutdown
    }
  }

  /**
    * Returns None if everything is active, or Some(failure) if something
    * doesn't work.
    */
  def checkActive(env: NamespaceEnvelope, checkLease: () => Future[Unit])
    (implicit ctx: ExecutionContext): Future[Option[OperationResult]] = {

    //Exemptions.  These are processed even if the namespace is paused or shut down
    if (state == Shutdown) {
      Future.successful(Some(UNAVAILABLE)) //Shutting down, break out early
    } else {
      val exempt = env match {
        case InternalEnvelope(_) => true
        case SuperUserEnvelope(su) if su.isInstanceOf[LeaseExemptedSuperUserMessage] => true
        //Metadata updates to unpause the namespace are of course exempt, otherwise we couldn't unpause
        case MetadataEnvelope(PropagateMetadataField(MetadataFields.State, _)) if metadata.get().state.value == Paused => true
        case _ => false
      }

      if (exempt) {
        Future.successful(None)
      } else {

        val limitActiveResult = env match {
          // Matched before the state check, so super-user and metadata messages still pass during
          // a transient pause or failure.
          case SuperUserEnvelope(_) | //not externally addressable
               MetadataEnvelope(_) => //metadata can be updated and propagated even if inactive
            None
          case _ if (state != Active) => //under transient pause or failure, external requests should fail
            Some(UNAVAILABLE_WITH_DELAY)
          case packet: AdminEnvelope =>
            //Admin messages count against usage limits, but are also just blocked if usage is exceeded
            metadata.get().checkActive(isExemptFromLimits = true)
          case _ =>
            //Everything else is subject to usage limits
            metadata.get().checkActive(isExemptFromLimits = false)
        }

        // The lease is only checked when no limit result was produced; a blocked request returns
        // its limit result without touching the lease.
        val lease = if (limitActiveResult.isDefined) Future.unit else checkLease()

        // A failed lease check surfaces as a failed future, not as Some(result).
        lease.map(_ => limitActiveResult)
      }
    }
  }

  /** Try the recovery callback if previous attempts failed */
  def tryRecover(): Unit = {
    state match {
      case TransientFailed(failure: NamespaceFailure) =>
        //If the recovery callback fails again, another recovery attempt is scheduled
        //using the next delay of the recovery strategy.
        val newState: TransientState = Try(failure.recoveryHandler()) match {
          case Success(_) =>
            //Success
            if (failure.alert) GlobalStats.logNamespaceRecovery()
            Active
          case Failure(e) =>
            failure.recoveryStrategy.nextDelay match {
              case Some((delay, nextRecoveryStrategy)) =>
                error(s"Recovery callback failed for namespace $ns", e)
                listener.schedule(delay, InternalEnvelope(RecoverNamespaceFailure))
                // Keeps the latest exception and the advanced strategy, so the next scheduled
                // attempt uses the following delay.
                TransientFailed(failure.copy(exception = e, recoveryStrategy = nextRecoveryStrategy))
              case None =>
                //Give up.  Recover to the active state so that new requests
                //can succeed.
                error("We are out of recovery attempts, so the namespace will be set to Active", e)
                if (failure.alert) GlobalStats.logNamespaceRecovery()
                Active
            }
        }
        setState(newState)
      case _ =>
        //Not recoverable, so do nothing
    }
  }

  //Indicate that a failure has occurred.
  def fail(failure: NamespaceFailure): Unit = {
    val shouldFail = state match {
      case Shutdown =>
        error("namespace failure after shutting down: " + failure)
        false
      // A second failure replaces the first and restarts recovery with the new failure's strategy.
      case st@TransientFailed(_) =>
        error("namespace failure overriding an existing failure " + st + ": " + failure)
        true
      case _: TransientPaused | Active =>
        true
    }

    if (shouldFail) {
      if (failure.alert) stats.logNamespaceFailure()
      failure.recoveryStrategy.nextDelay match {
        case Some((delay, nextRecoveryStrategy)) =>
          listener.schedule(delay, InternalEnvelope(RecoverNamespaceFailure))
          setState(TransientFailed(failure.copy(recoveryStrategy = nextRecoveryStrategy)))
        // No recovery message is scheduled here, so the namespace stays failed until another
        // failure, a shutdown or an externally sent RecoverNamespaceFailure.
        case None =>
          setState(TransientFailed(failure))
      }
    }
  }

  def handleStartTransientPause(id: String): OperationResult = {
    state match {
      case Active =>
        //Make sure to update state first, so other messages that come in will be blocked
        setState(TransientPaused(id))
        //We'll wait this long then reactivate.
        listener.schedule(TRANSIENT_PAUSE_TIMEOUT, SuperUserEnvelope(StopTransientPause(id)))
        DEFAULT_SUCCESS
      case _ =>
        InvalidParameters(s"Expected state to be active, actual transient state is $stateName.")
    }
  }

  def handleStopTransientPause(id: String): OperationResult = {
    state match {
      // The backticks require the same id, so a late StopTransientPause from an earlier pause
      // cannot end a newer one.
      case TransientPaused(`id`) =>
        setState(Active)
        DEFAULT_SUCCESS
      case _ =>
        InvalidParameters(s"Expected state to be TransientPaused with id=$id. Actual state is $stateName")
    }
  }

  def requireTransientPauseID(expectedID: String): SideEffect[VisibleOperationFailure] = {
    state match {
      case TransientPaused(id) if expectedID == id =>
        SideEffect.SUCCESS
      case _ =>
        Error(InvalidParameters(s"Expected namespace $ns to be in state TransientPaused with id=$expectedID, actual transient state is $stateName"))
    }
  }

  //Shuts down the state manager.
  def shutdown(): Unit = {
    setState(Shutdown)
  }

  private def setState(nextState: TransientState): Unit = {
    state = nextState
    syncStatus()
  }

  /**
   * Synchronized so metadata callbacks and setState calls compute and act on transitions one at a
   * time.
   */
  private def syncStatus(): Unit = synchronized {
    //This ensures the transitions happen in the correct order, i.e. if two quick state
    //transitions A and B were queued up, we don't want them executed as BA and end up in
    //in the wrong state.
    val oldStatus = curStatus
    curStatus = status
    info(s"Namespace $ns status $oldStatus to $curStatus")
    (oldStatus, curStatus) match {
      // No callbacks fire when the status is unchanged, e.g. when metadata changes but the
      // namespace stays Active.
      case (from, to) if from == to => //Nothing to do

      // Any move into Shutdown stops the lease checker; the namespace is reset first unless the
      // state itself is Shutdown.
      case (_, Status.Shutdown) =>
        //Stop the lease checker; the namespace is only reset when it isn't shutting down for good
        state match {
          case Shutdown => //no reset needed
          case TransientFailed(_) =>
            //A general failure is intended to be permanent, so while we try to recover from it by resetting
            //the namespace, we don't want to run the normal namespace disconnect listeners.
            listener.reset(runOnDisconnects = false)
          case _ =>
            listener.reset(runOnDisconnects = true)
        }
        listener.leaseChecker.stop()

      case (Status.Active, Status.Reset) =>
        //This could be a plain reset, or it could be a transient pause.
        listener.reset(runOnDisconnects = true)

      case (Status.Reset, Status.Active) =>
        //This could be the end of a transient pause, or coming back after a reset.
        listener.reactivate()

      // The lease checker was stopped on entering Shutdown, so it must be reset before the
      // namespace is reactivated.
      case (Status.Shutdown, Status.Active) => //Coming out of a pause
        listener.leaseChecker.reset()
        listener.reactivate()

      // Only the lease checker is restarted; reactivation waits for the later Reset to Active
      // transition.
      case (Status.Shutdown, Status.Reset) => //Coming out of a pause into a transient pause
        listener.leaseChecker.reset()
    }

  }

  /**
   * Reads the cached status from the last sync rather than recomputing it.
   */
  def isActive: Boolean = curStatus == Status.Active
  def isShutdown: Boolean = curStatus == Status.Shutdown

  def toSuperUserMap(): Map[String, Any] = Map(
    "transientState" -> stateName
  )

  private def stateName: String = state.name

}
