package com.firebase.core.namespace

import akka.actor.ActorRef
import com.firebase.core.namespace.BoundedNamespaceOperationsQueue._
import com.firebase.core.namespace.OperationQueue._
import com.firebase.core.stats.NamespaceStats
import com.firebase.core.util.OperationPressureGauge
import com.firebase.util.collections._
import com.firebase.util.logging.Logging
import com.firebase.util.misc.FeatureFlags

import scala.collection.mutable
import scala.concurrent.duration._

object BoundedNamespaceOperationsQueue {
  /**
   * Differentiates between operations functionally. This function is
   * used to determine the importance of an operation.
   *
   * @param env The object to extract a functional classification from.
   * @return
   */
  def priority(env: NamespaceEnvelope): Option[Priority] = env match {
    // Some(rank) routes the envelope to the first tier, where it is served before any second-tier
    // operation. None sends it to the operation queue.
    case _: InternalEnvelope        => Some(Priority(1))
    case _: SuperUserEnvelope       => Some(Priority(2))
    case _: AdminEnvelope           => Some(Priority(3))
    case _: MetadataEnvelope        => Some(Priority(3))
    case _: ClientManagementEnvelope => Some(Priority(3))
    case _: SuspendedEnvelope       => None
    case _: DataRequestEnvelope     => None
    case _: WireProtocolEnvelope    => None
  }

  /**
   * Determines if the message should be forced through even if the queue
   * is at capacity. In its current form, this should only be used to allow
   * cleanup operations or otherwise.
   *
   * @param env The object to be evaluated
   * @return
   */
  def forceAdd(env: NamespaceEnvelope): Boolean = env match {
    case _: InternalEnvelope        => true
    case _: SuperUserEnvelope       => true
    // Of the client-management messages, only CloseClient bypasses the capacity check.
    case e: ClientManagementEnvelope => e.message == CloseClient
    case _: MetadataEnvelope        => true
    case _                          => false
  }

  case class Priority(rank: Int)

  object Priority {
    /**
     * SortedMap iterates in ascending rank, so rank 1 (InternalEnvelope) is the head and is
     * dequeued before ranks 2 and 3. Equal ranks share one queue and keep arrival order.
     */
    implicit def ordering: Ordering[Priority] = Ordering.by(p => (p.rank, p.getClass.toString))
  }

  /**
   * A batch of envelopes dequeued together.
   */
  sealed trait NamespaceMessageGroup {
    val ops: Seq[NamespaceEnvelopePair]
  }
  case class ParallelReadsGroup(ops: Seq[NamespaceEnvelopePair], statName: MessageName) extends NamespaceMessageGroup

  case class BatchedWritesGroup(ops: Seq[NamespaceEnvelopePair], statName: MessageName) extends NamespaceMessageGroup

  case class SingleMessageGroup(ops: Seq[NamespaceEnvelopePair]) extends NamespaceMessageGroup

  sealed trait SchedulingStrategy
  // Allow reads to starve writes
  object ReadFirst extends SchedulingStrategy
  // Honor messages in order deterministically
  object FIFO extends SchedulingStrategy
  // Schedule by operation cost
  object PressureBased extends SchedulingStrategy

}

/**
 * A message envelope containing both the message (operation)
 * to be performed and the sender of the message.
 *
 */
case class NamespaceEnvelopePair(sender: ActorRef, env: NamespaceEnvelope)

/**
 * A bounded queue with two layers:
 *
 * First tier: operation messages (messages contained in NamespaceMessage)
 * are prioritized based on type, as determined by priority(). Messages
 * that are higher priority are always dequeued first.
 *
 * Second tier: operation messages are grouped by operation key (reads and
 * writes per stat name, everything else under one key). The next key to
 * dequeue from is chosen by the scheduling strategy, preferring the key
 * whose oldest queued message is the oldest.
 *
 * Non-operation messages (managing client connections, keep alives, etc.)
 * are not queued in the second tier.
 *
 * Note that there is no namespace logic in this class.
 *
 * @param nsStats the NamespaceStats of the Namespace that is using this Queue
 * @param maxCapacity the number of messages the queue can hold before dropping newly enqueued messages.
 */
class BoundedNamespaceOperationsQueue(nsStats: NamespaceStats,
                                      val maxCapacity: Int) extends Logging {
  private val _priorityMap = mutable.SortedMap.empty[Priority, mutable.Queue[NamespaceEnvelopePair]]
  private val _messageQueue = new OperationQueue()
  /**
   * The strategy is read from the flag once, at construction. Later flag changes take effect only
   * through setSchedulingStrategy.
   */
  private var schedulingStrategy: SchedulingStrategy = {
    if (FeatureFlags.EnableScheduling.value) {
      PressureBased
    } else {
      FIFO
    }
  }

  def isEmpty: Boolean = _priorityMap.isEmpty && _messageQueue.isEmpty

  private def handleOverCapacity(sender: ActorRef, msg: Any): Unit = {
    nsStats.logRejectedMessage()
    // The rejection is counted, and the sender is told to retry after one minute.
    sender ! TooManyRequestsWithDelay(1.minutes)
  }

  /**
   * This walks every priority queue and every operation key, and it runs on each enqueued
   * envelope.
   */
  def numMessages: Int = _priorityMap.foldRight(0)(_._2.size + _) + _messageQueue.size

  def drain(responseMsg: VisibleOperationResult): Unit = {
    // Every queued sender gets the response before the queues are cleared, so no queued request is
    // dropped without a reply.
    _priorityMap foreach { case (k, q) => q foreach { p => p.sender ! responseMsg } }
    _messageQueue foreach { case (k, q) => q foreach { p => p.sender ! responseMsg } }
    _priorityMap.clear()
    _messageQueue.clear()
  }

  def setSchedulingStrategy(strategy: SchedulingStrategy): Unit = {
    schedulingStrategy = strategy
  }

  /**
   * Either enqueues the message or drops it (calls handleOverCapacity with sender).
   * Messages that are not envelopes are only logged.
   *
   */
  def enqueue(sender: ActorRef, msg: Any): Unit = {
    msg match {
      case env: NamespaceEnvelope =>
        // The check uses >=, so ordinary envelopes stop once the count reaches maxCapacity, but
        // forced ones are still added. With maxCapacity 100 and 100 queued, an AdminEnvelope is
        // rejected while an InternalEnvelope is accepted, making 101.
        if (numMessages >= maxCapacity && !forceAdd(env)) {
          handleOverCapacity(sender = sender, msg = msg)
        } else {
          priority(env) match {
            case Some(pos) =>
              val x = NamespaceEnvelopePair(sender = sender, env = env)

              _priorityMap.get(pos) match {
                case Some(q) => q += x
                case None    =>
                  _priorityMap.put(pos, scala.collection.mutable.Queue(x))
              }
            case None      =>
              _messageQueue.enqueue(NamespaceEnvelopePair(sender = sender, env = env))
          }
        }
      // Just drop the following, temporary issues
      case Unauthorized(_) | Unavailable(_) | UnavailableWithDelay(_, _) | TooManyRequestsWithDelay(_) =>
        // The warning is rate-limited to once per ten minutes, keyed by the fixed string below.
        nsStats.doOncePer(frequency = 10.minutes) {
          warn(s"Received failure: $msg from $sender")
        }("Rw2WWaydZim9KxiZlbTkwDDwvdg=")
      case _ =>
        error(s"Unknown message: $msg from $sender")
    }
  }

  /**
   * Priority operations take precedence, then operations chosen by the
   * scheduling strategy.
   */
  def dequeueBatch(): Option[NamespaceMessageGroup] = {
    _priorityMap.headOption match {
      case Some((pos, q)) =>
        // Dequeue a batch of the highest priority messages
        val g = q.dequeueN(FeatureFlags.NamespaceActorSerialBatchSize.value)
        // Clean out the queue when we empty it
        if (q.isEmpty) _priorityMap.remove(pos)
        Some(SingleMessageGroup(ops = g))
      case None           =>
        // Dequeue a batch from the operation queue
        _messageQueue.nextKey(strategy = schedulingStrategy) flatMap {
          case r: ReadKey =>
            _messageQueue.dequeueBatch(r, FeatureFlags.NamespaceActorReadBatchSize.value) map {
              case (_, g) => ParallelReadsGroup(ops = g, statName = r.stat)
            }
          case w: WriteKey =>
            _messageQueue.dequeueBatch(w, FeatureFlags.NamespaceActorWriteBatchSize.value) map {
              case (_, g) => BatchedWritesGroup(ops = g, statName = w.stat)
            }
          case k =>
            _messageQueue.dequeueBatch(k, FeatureFlags.NamespaceActorSerialBatchSize.value) map {
              case (_, g) => SingleMessageGroup(ops = g)
            }
        }
    }
  }
}

object OperationQueue {
  sealed trait OperationKey
  /**
   * A Read and Write will never go in the same batch - instead
   * a different batch will be generated for each stat name.
   */
  case object OtherKey extends OperationKey
  case class ReadKey(stat: MessageName) extends OperationKey
  case class WriteKey(stat: MessageName) extends OperationKey

  def getOperationKey(msg: NamespaceMessage): OperationKey = msg match {
    // Reads and writes are keyed per stat name, so a batch never mixes stat names or reads with
    // writes. Everything else shares OtherKey.
    case x: BatchedWrite => WriteKey(msg.statName)
    case x: ParallelRead => ReadKey(msg.statName)
    case _               => OtherKey
  }
}

private class OperationQueue {
  private[this] val m = mutable.Map.empty[OperationKey, mutable.Queue[NamespaceEnvelopePair]]
  private val pressureGauge = OperationPressureGauge.withLinearPressureGauge(
    readLambda = 1.0, writeLambda = 0.75, otherLambda = 0.75)

  def size: Int = m.foldRight(0)(_._2.size + _)

  def isEmpty: Boolean = size == 0

  def clear(): Unit =  m.clear()

  def foreach(f: ((OperationKey, Seq[NamespaceEnvelopePair])) => Unit): Unit = m.foreach(f)

  /**
   * Strategy for choosing the next operation to perform.
   *
   * - FIFO honours operations in order
   * - ReadFirst always tries to choose read operations over writes, and defaults to FIFO
   * - PressureBased chooses operations based on operation cost
   *
   */
  def nextKey(strategy: SchedulingStrategy): Option[OperationKey] = strategy match {
    case FIFO => oldestKey()
    // This scheduling strategy will allow reads to starve writes
    case ReadFirst =>
      oldestKeyFilter(_.isInstanceOf[ReadKey]) match {
        case Some(key) => Some(key) // Allowing reads to starve everything else!
        case None      => oldestKey()
      }
    case PressureBased =>
      val p = pressureGauge.result()
      // A read is chosen only when read pressure strictly exceeds write pressure. On a tie, writes
      // are chosen if any write pressure exists, and FIFO is used only when both pressures are
      // zero.
      if (p.readPressure > p.writePressure) {
        oldestKeyFilter(_.isInstanceOf[ReadKey])
      } else if (p.writePressure > 0) {
        oldestKeyFilter(_.isInstanceOf[WriteKey])
      } else {
        oldestKey()
      }
  }

  def enqueue(p: NamespaceEnvelopePair): Unit = {
    val k = getOperationKey(p.env.message)
    k match {
      // Each increment is matched by a decrement in dequeueBatch with the same creationTimeMillis,
      // so the gauge tracks what is still queued.
      case r: ReadKey  => pressureGauge.incrementRead(p.env.creationTimeMillis)
      case w: WriteKey => pressureGauge.incrementWrite(p.env.creationTimeMillis)
      case OtherKey    => pressureGauge.incrementOther(p.env.creationTimeMillis)
    }
    m.get(k) match {
      case Some(q) => q += p
      case None    => m.put(k, mutable.Queue(p))
    }
  }

  /**
   * Among the keys for which f(key) == true, return the one whose head message
   * was created first. Empty queues found along the way are removed. Note that
   * this is *not* constant time and takes time linear in the number of keys.
   *
   * @param f Function that returns true for the desired keys
   * @return The desired key, or None if no non-empty queue has a matching key
   */
  private def oldestKeyFilter(f: OperationKey => Boolean): Option[OperationKey] = {
    m.flatMap { case (k, pairs) =>
      pairs.headOption match {
        case Some(p) =>
          if (f(k)) {
            Some((k, p.env))
          } else {
            None
          }
        case None    =>
          m -= k
          None
      }
    }.minByOption(_._2.creationTimeMillis).map(_._1)
  }

  /**
   * Return the key whose head message was created first. Note that this is
   * *not* constant time and takes time linear in the number of keys.
   *
   * @return The oldest key, or None if the queue is empty
   */
  def oldestKey(): Option[OperationKey] = {
    oldestKeyFilter(_ => true)
  }

  def dequeueBatch(k: OperationKey, limit: Int): Option[(OperationKey, Seq[NamespaceEnvelopePair])] = {
    // A non-positive batch-size flag makes this return None, so that kind of operation is never
    // dequeued.
    if(limit <= 0) {
      None
    } else {
      m.get(k) map { q =>
        val head = q.dequeueN(limit) map { p =>
          k match {
            case r: ReadKey  => pressureGauge.decrementRead(p.env.creationTimeMillis)
            case w: WriteKey => pressureGauge.decrementWrite(p.env.creationTimeMillis)
            case OtherKey    => pressureGauge.decrementOther(p.env.creationTimeMillis)
          }
          p
        }
        // Dropping the empty queue keeps size and nextKey from seeing keys that have nothing to
        // dequeue.
        if (q.isEmpty) m.remove(k)
        (k, head)
      }
    }
  }
}
