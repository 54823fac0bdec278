package com.firebase.core.namespace

import akka.actor.{ActorRef, FSM}
import com.firebase.core.stats.NamespaceStats
import com.firebase.util.collections.LimitedSizeQueue
import com.firebase.util.logging.Logging
import com.firebase.util.misc.FeatureFlags
import scala.collection.mutable
import scala.concurrent.duration._

object BatchingThrottler {
  private final val SLEEP_TIMEOUT: FiniteDuration =
    FiniteDuration(30, MINUTES)

  private final val TOKEN_TICK_TIMER_NAME = "TOKEN_TICK_TIMER"

  private final val SLEEP_TIMEOUT_TIMER_NAME = "SLEEP_TIMEOUT_TIMER_NAME"
}

/**
  * ----------------------------------
  * ------ Token Bucket Throttler ------
  * ----------------------------------
  *
  * In order to prevent one namespace from affecting other namespaces on the
  * same machine, we limit the incoming requests to the Actor for a given
  * Namespace. This is done by this trait.
  *
  * In addition to a queueing mechanism, a given namespace is allocated a number
  * of tokens based upon the rate limits for that namespace. Each handled batch
  * of messages reports the tokens it consumed. Once all tokens are consumed,
  * throttled messages are queued until the namespace is given more tokens on
  * the next tick. Once the queues become empty and the tokens are full, the
  * namespace Actor goes idle, and is put to sleep after an idle timeout until
  * new messages arrive for that namespace.
  */
trait BatchingThrottler extends FSM[ThrottleState, TokenPool] with Logging {

  import BatchingThrottler._

  /**
    * The throttler queue holds messages that we won't have tokens available for
    * at the moment. We'll dequeue them when tokens are replenished.
    */
  protected def throttlerQueue: LimitedSizeQueue[ThrottledMessage]

  // BatchBookend indicates to the FSM that it should end the batch and hand it
  // off to the namespace to be processed.
  private case object BatchBookend

  // Track whether or not a bookend message has been enqueued. Enqueue one if
  // there isn't one in flight.
  private var bookendInFlight: Boolean = false

  /**
   * Messages of the current batch, flushed on a bookend or on reaching the batch size.
   */
  private val msgBuffer = mutable.ArrayBuffer[(ActorRef, Any)]()

  private def bufferMsg(senderRef: ActorRef, msg: Any): WriteCost = {
    if (!bookendInFlight) {
      // Ensure that at most one bookend message is in flight at a
      // time.
      this.self ! BatchBookend
      // The bookend queues behind messages already in the mailbox, so those join this batch.
      bookendInFlight = true
    }

    msgBuffer.append((senderRef, msg))

    // Flush early once the buffer reaches the configured batch size
    if (msgBuffer.length >= FeatureFlags.NamespaceActorBatchSize.value) {
      // The returned cost is charged to the pool by the calling state.
      sendBatch()
    } else {
      WriteCost.Free
    }
  }

  protected def nsStats: NamespaceStats

  protected def isThrottled: PartialFunction[Any, Boolean]

  protected def handleBatchOfMessages(msgs: Seq[(ActorRef, Any)]): WriteCost

  private def sendBatch(): WriteCost = {
    if (msgBuffer.isEmpty) {
      WriteCost.Free
    } else {
      val cost = handleBatchOfMessages(msgBuffer)
      // Cleared only after handling, so a throw leaves the messages buffered.
      msgBuffer.clear()
      cost
    }
  }

  protected def handleOverCapacityMessage(ref: ActorRef): Unit

  /**
   * Null until startThrottling sets it; rate must not be read earlier.
   */
  private var _rate: WriteRateLimit = _

  def rate: WriteRateLimit = _rate

  protected def setRateLimit(newRate: WriteRateLimit): Unit = {
    _rate = newRate
  }

  private def startReplenishingTokens(): Unit = {
    // The one-second period matches the per-tick amounts in WriteRateLimit.
    startTimerAtFixedRate(TOKEN_TICK_TIMER_NAME, TokenTick, 1.second)
  }

  protected def stopReplenishingTokens(): Unit = {
    cancelTimer(TOKEN_TICK_TIMER_NAME)
  }

  private def startSleepTimeoutTimer(): Unit = {
    startSingleTimer(SLEEP_TIMEOUT_TIMER_NAME, IdleTimeout, SLEEP_TIMEOUT)
  }

  private def stopSleepTimeoutTimer(): Unit = {
    cancelTimer(SLEEP_TIMEOUT_TIMER_NAME)
  }

  /**
   * Evaluated once. Returns 0 while tokens remain, else the overdraft plus one: -4 gives 5, 0
   * gives 1.
   */
  def rateLimitGaugeForRelevantTokens(relevantTokens: => Long): Long = {
    val tokens = relevantTokens
    if (tokens > 0) {
      0
    } else {
      1 - tokens
    }
  }

  protected def startThrottling(initialRate: WriteRateLimit): Unit = {
    setRateLimit(initialRate)
    startWith(Idle, TokenPool.maximum(rate))

    when(Idle) {
      case Event(TokenTick, _) =>
        // A tick already queued when the timer was cancelled is ignored.
        stay()
      case Event(IdleTimeout, _) =>
        goto(Asleep)
      case Event(BatchBookend, _) =>
        bookendInFlight = false
        stay()
      // Handled at once, bypassing the buffer and tokens, without changing state.
      case Event(notInfluenceTimeout: akka.actor.NotInfluenceReceiveTimeout, _) =>
        // Don't throttle these messages
        handleBatchOfMessages(List((sender(), notInfluenceTimeout)))
        stay()
      case Event(msg, _) =>
        // Go active after the new message is saved, so that we always have at least one message in flight and don't miss a bookend.
        goto(Active) using TokenPool.maximum(rate) - bufferMsg(sender(), msg)
    }

    when(Active) {
      case Event(BatchBookend, tokenPool) =>
        bookendInFlight = false
        // Cap first so a rate lowered by setRateLimit applies before this batch is charged.
        stay() using (tokenPool cap rate) - sendBatch()

      case Event(TokenTick, tokenPool) =>
        val newPool = tokenPool replenish rate

        // If all queues are empty and we are at max tokens for the period then
        // we can go idle.
        if (msgBuffer.isEmpty && throttlerQueue.isEmpty && (newPool isAtMaximum rate)) {
          goto(Idle) using newPool
        } else {
          // process any previously throttled messages that
          // we now have tokens for
          var curPool = newPool
          // bufferMsg returns Free unless it flushes, so draining continues until a flushed batch
          // overspends the pool.
          while (!(curPool isExhausted) && !throttlerQueue.isEmpty) {
            val throttled = throttlerQueue.poll()

            nsStats.logThrottledMessageDelayTime(
              System.currentTimeMillis - throttled.queuedAt
            )
            val cost = bufferMsg(throttled.sender,
                                 throttled.message)
            curPool = curPool - cost
          }

          stay() using curPool
        }

      case Event(msg, tokenPool) =>
        val cost =
          // Only messages isThrottled marks true are queued, and only while exhausted; the rest
          // are buffered whatever the tokens.
          if (checkThrottled(msg) && (tokenPool isExhausted)) {
            // Each exhausted dimension is logged separately, so one message may log several.
            if (tokenPool.docTokens <= 0) {
              nsStats.logRateLimitedByDocs()
            }

            if (tokenPool.byteTokens <= 0) {
              nsStats.logRateLimitedByBytes()
            }

            if (tokenPool.eventByteTokens <= 0) {
              nsStats.logRateLimitedByEventBytes()
            }

            val tmsg =
              ThrottledMessage(sender(), msg, System.currentTimeMillis)
            // A full queue rejects the message; nothing is charged and the sender goes to
            // handleOverCapacityMessage.
            if (!throttlerQueue.offer(tmsg)) {
              nsStats.logRateReject()
              handleOverCapacityMessage(sender())
            }
            WriteCost.Free
          } else {
            bufferMsg(sender(), msg)
          }

        // Cap before subtracting so a lowered rate takes effect immediately.
        stay() using (tokenPool cap rate) - cost
    }

    when(Asleep) {
      case Event(BatchBookend, _) =>
        bookendInFlight = false
        stay()

      case Event(notInfluenceTimeout: akka.actor.NotInfluenceReceiveTimeout, _) =>
        // Don't throttle these messages
        handleBatchOfMessages(List((sender(), notInfluenceTimeout)))
        stay()

      case Event(msg, _) =>
        // The hook runs before the waking message is buffered.
        onIdleWakeup()
        goto(Active) using TokenPool.maximum(rate) - bufferMsg(sender(), msg)
    }

    onTransition {
      // Any pending sleep timeout is cancelled so an active actor is never sent IdleTimeout.
      case Idle -> Active | Asleep -> Active =>
        startReplenishingTokens()
        stopSleepTimeoutTimer()

      case Active -> Idle =>
        stopReplenishingTokens()
        // assert that we don't accidentally go idle without flushing the buffer
        assert(
          msgBuffer.isEmpty,
          "Should never transition to idle without flushing msgBuffer"
        )
        // The sleep timeout is armed only on entering Idle.
        startSleepTimeoutTimer()

      case Idle -> Asleep =>
        onIdleTimeout()

      case Active -> Asleep =>
        throw new AssertionError("Active actors should never fall asleep!")
    }

    // NOTE: most things should be handled in the context of a state, so make
    // sure we don't miss something.
    whenUnhandled {
      // Throwing hands the failure to the supervisor instead of dropping the event.
      case event: Event =>
        throw new AssertionError(
          s"We should handle all events, but we did not handle $event"
        )
    }

    // Must run after startWith so the FSM enters its initial state.
    initialize()
  }

  final protected def isAsleep: Boolean = {
    stateName == Asleep
  }

  private def checkThrottled(msg: Any): Boolean = {
    // Messages outside isThrottled's domain count as not throttled.
    if (isThrottled isDefinedAt msg) {
      isThrottled(msg)
    } else {
      false
    }
  }

  /**
    * Unwrap any queued message before restarting, passing its original
    * sender and message on to throttledPreRestart.
    *
    * @param reason the Throwable that caused the restart
    * @param message optionally the message that was being processed when 
    * the actor failed
    */
  override def preRestart(reason: Throwable, message: Option[Any]): Unit = {
    (message match {
      // A failure on a TokenTick is attributed to the queue head, read with peek so it stays
      // queued; an empty queue falls back to the tick itself.
      case Some(TokenTick) =>
        Option(throttlerQueue.peek())
      case _ => None
    }) match {
      case Some(m) =>
        throttledPreRestart(m.sender, reason, Some(m.message))
      case None =>
        throttledPreRestart(sender(), reason, message)
    }
    postStop()
  }

  protected def throttledPreRestart(sender: ActorRef,
                                    reason: Throwable,
                                    message: Option[Any]): Unit = {}

  /**
   * Called on the Idle to Asleep transition.
   */
  protected def onIdleTimeout(): Unit = {}

  /**
   * Called when a message wakes an Asleep actor.
   */
  protected def onIdleWakeup(): Unit = {}
}
