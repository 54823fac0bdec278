package com.firebase.core.persistence.service

import akka.actor._
import akka.pattern.{BackoffOpts, BackoffSupervisor}
import com.firebase.core.stats.GlobalStats
import com.firebase.util.collections.FifoCappedSet
import com.google.common.collect.HashBiMap

import scala.concurrent.{Future, Promise}
import scala.concurrent.duration.DurationInt
import scala.util.Try

/**
  * A service frontend for processing tasks from a `DurableQueueFactory`, in parallel.
  * The service writes `T`-typed requests into the provided durable queue, and applies
  * the registered `ProcessingService` on them, with a target concurrency level between
  * `concurrency.start` and `concurrency.end`. When a request is being actively processed,
  * it's kept in memory. When it's finished/acked, it's removed from memory and from disk.
  */
object ConcurrentTaskProcessingActor {
  /**
    * Create an instance of the service.
    *
    * @param service The function to apply on elements of the queue
    * @param concurrency The target range of items to process at the same time.
    */
  def props[T](service: ProcessingService[T],
               queueFactory: DurableQueueFactory,
               concurrency: Range)(implicit serde: DurableSerializers[T]): Props =
    Props(new ConcurrentTaskProcessingActor(service, queueFactory, serde, concurrency))

  /**
    * Send an instance of this class to the actor created by 'ConcurrentTaskProcessingActor.props' to
    * schedule `msg` to be processed. The request will be journaled to disk first, then processed in
    * due time. The `done` promise will be completed when the element's fate has been sealed: it's either
    * processed or safely journaled, and a success will be reported only after the element is successfully
    * acked.
    */
  case class Request[T](msg: T) {
    val done: Promise[Unit] = Promise()
  }

  /**
    * An internal identifier used to keep track of queue elements as they're being processed.
    */
  private[service] case class RequestId(inner: Long) {
    override def toString: String = s"R$inner"
  }

  /**
    * An internal identifier used to keep track of the on-disk representation of queue items.
    */
  private[service] case class JournalId(inner: Long) {
    /**
     * JournalId(255) prints as "PFF".
     */
    override def toString: String = s"P${java.lang.Long.toHexString(inner).toUpperCase}"
  }

  /**
    * Sent to the persistence actor to persist `msg` to disk.
    */
  private[service] case class PleasePersist[T](id: RequestId, msg: T)

  /**
    * Sent by the persistence actor after a successful persistence.
    */
  private[service] case class FreshlyPersisted[T](id: RequestId, msg: T, pid: JournalId)

  /**
    * Sent to the persistence actor to unpersist/ack a previously persisted item.
    */
  private[service] case class PleaseUnpersist[T](pid: JournalId)

  /**
    * Sent by the persistence actor after a successful unpersistence.
    */
  private[service] case class Unpersisted[T](pid: JournalId)

  /**
    * Sent to the persistence actor to read the first `count` items from the journal.
    */
  private[service] case class PleaseRead(count: Int)

  /**
    * Sent by the persistence actor, maps to a single item read from the journal in response to a `PleaseRead` request.
    */
  private[service] case class FromJournal[T](msg: T, pid: JournalId)

  /**
    * Sent internally when an element is finished processing.
    */
  private[service] case class DoneProcessing(id: RequestId, result: Try[Unit])

  /**
    * A message used internally to continuously poll the journal for new items.
    */
  private[service] object PleasePoll
  /**
   * `yielded` is the number of items read in the batch.
   */
  private[service] case class DonePolling(yielded: Int)
}

class ConcurrentTaskProcessingActor[T](service: ProcessingService[T],
                                       queueFactory: DurableQueueFactory,
                                       serde: DurableSerializers[T],
                                       targetConcurrency: Range)
    extends Actor {
  import ConcurrentTaskProcessingActor._
  import context.dispatcher

  private var polling: Boolean = false
  // Polls right away, then every second, besides the poll sent after each finished item.
  private val pollSchedule: Cancellable =
    context.system.scheduler.scheduleAtFixedRate(0.seconds, 1.second, self, PleasePoll)

  override def postStop(): Unit = pollSchedule.cancel()

  /**
    * The journaler actor. Will be restarted by the backoff supervisor as needed.
    */
  private val persistenceActor = {
    val childProps = RequestJournalActor.props[T](queueFactory)(serde)
    // Restarts the journal actor after it stops, waiting between 1 and 30 seconds with 10% random
    // jitter.
    val backoffProps = BackoffSupervisor.props(
      BackoffOpts.onStop(childProps, childName = "persistenceActor", minBackoff = 1.second, maxBackoff = 30.seconds, randomFactor = 0.1))
    context.actorOf(backoffProps)
  }

  /**
    * A simple long-based sequence number used to create `RequestId`s.
    */
  private[this] var sequenceNumber: Long = 0
  /**
   * Ids start at 1 and are only touched from within the actor.
   */
  private def newId(): RequestId = {
    sequenceNumber += 1
    RequestId(sequenceNumber)
  }

  private val awaitingAck = collection.mutable.Map.empty[RequestId, Promise[Unit]]

  /**
    * RequestIds of messages actively being processed, split by whether they've already been persisted
    * to the journal or not.
    */
  private object inflight {
    val unpersisted: collection.mutable.Set[RequestId] = collection.mutable.Set.empty
    /**
     * A bimap so in-flight items can be looked up by JournalId. Guava's HashBiMap rejects a `put`
     * whose value is already bound to another key.
     */
    val persisted: HashBiMap[RequestId, JournalId] = HashBiMap.create()
    def size: Int = unpersisted.size + persisted.size
  }

  /**
    * RequestIds that have already finished, either successfully or not. In some cases, a RequestId can be in this list
    * and not on disk, if a `PleaseRead` was issued and an item finished processing before the corresponding `FromJournal`
    * was received.
    */
  private object finished {
    val unpersisted = new FifoCappedSet[RequestId](1024)
    val persisted = new FifoCappedSet[JournalId](1024)
  }

  override def receive: Receive = {
    // Received a request to process using the provided service.
    case request: Request[T] =>
      val id = newId()
      // Add the promise to a list to ack later.
      awaitingAck.put(id, request.done)
      // Immediately send a message to the persistence actor to save the request.
      persistenceActor ! PleasePersist(id, request.msg)
      // In the meantime, if we don't exceed the target concurrency level, start running the processing service
      // on the current message immediately.
      if (inflight.size < targetConcurrency.end) {
        inflight.unpersisted.add(id)
        process(id = id, msg = request.msg)
      }
    // Received a result from the journal.
    case FromJournal(msg: T, pid: JournalId) =>
      val id = newId()
      // Journal reads return items that are still in the journal, including ones already in flight
      // or finished but not yet removed, so both are skipped by JournalId. A fresh RequestId is
      // used even when the item is skipped.
      if (inflight.size < targetConcurrency.end && !inflight.persisted.containsValue(pid) && !finished.persisted.contains(pid)) {
        inflight.persisted.put(id, pid)
        process(id, msg)
      }
    // Received confirmation of persistence by the journaling actor. Start processing if needed.
    case FreshlyPersisted(id, msg: T, pid) =>
      // Successful persistence is one of processing conditions, so ack it.
      awaitingAck.remove(id).foreach(_.trySuccess(()))

      // Only an item started from a Request is in `inflight.unpersisted`. Moving it keeps the
      // in-flight count the same.
      if (inflight.unpersisted.remove(id)) {
        // If one of the requests in the inflight.unpersisted set, move it over to the persisted set.
        inflight.persisted.put(id, pid)
      } else if (finished.unpersisted.contains(id)) {
        // There's a chance that the item has already finished processing before we had a chance
        // to persist it. In that case, we're free to unpersist right away.
        finished.persisted.add(pid)
        // Processing already finished, so the item can leave the journal right away. It is marked
        // finished first so reads ignore it meanwhile.
        persistenceActor ! PleaseUnpersist(pid)
      } else if (inflight.size < targetConcurrency.end) {
        // It's important that this happens last, because otherwise we'll skip checking the 'finished' list.
        inflight.unpersisted.remove(id)
        inflight.persisted.put(id, pid)
        process(id, msg)
      }
    // Received after the processing service has finished processing a request.
    case DoneProcessing(id, result) =>
      // Fail the upstream promise if processing failed.
      awaitingAck.remove(id).foreach(_.tryComplete(result))
      // Remove the id from the in-flight list.
      inflight.unpersisted.remove(id)
      // In case of success or processing failure, unpersist
      Option(inflight.persisted.remove(id)) match {
        case Some(pid) =>
          // Case #1: the processed item has already been persisted.
          finished.persisted.add(pid)
          persistenceActor ! PleaseUnpersist(pid)
        case None =>
          // Case #2: the processed item hasn't been persisted yet, or has already been unpersisted.
          finished.unpersisted.add(id)
      }
      // After each process, send a message to self to poll for new items.
      self ! PleasePoll
    // Received after the journaling actor has successfully deleted a persisted element.
    case Unpersisted(pid) =>
      // The item is gone from disk and will not come back in a read, so its marker is no longer
      // needed.
      finished.persisted.remove(pid)
    // Poll for new items if we have less than desired.
    case PleasePoll =>
      // Only one PleaseRead is outstanding at a time. A read starts only below `start` and asks to
      // fill up to `end`: for 4 to 16 with 2 in flight, it reads 14 items.
      if (!polling && inflight.size < targetConcurrency.start) {
        val count = targetConcurrency.end - inflight.size
        polling = true
        persistenceActor ! PleaseRead(count)
      }
    // Done processing the polling request.
    case DonePolling(yielded) =>
      polling = false
  }

  private def process(id: RequestId, msg: T): Unit = {
    // The callback runs on the dispatcher, outside the actor, so it only sends a message and all
    // state changes happen in `receive`.
    service.process(msg).onComplete(self ! DoneProcessing(id, _))
  }
}

/**
  * An actor responsible for managing interactions with the disk queue.
  */
class RequestJournalActor[T](factory: DurableQueueFactory)(implicit serde: DurableSerializers[T]) extends Actor {
  import ConcurrentTaskProcessingActor._

  private var dq: DurableQueue[T] = factory.create[T]()

  override def postRestart(reason: Throwable): Unit = {
    dq.close()
    dq = factory.create[T]()
  }

  override def postStop(): Unit = dq.close()

  override def receive: Receive = {
    case PleasePersist(id, msg: T) =>
      val pid =
        try {
          // The Long returned here becomes the JournalId used to remove the item later.
          dq.pushBack(msg)
        } catch {
          case e: Exception =>
            GlobalStats.logTriggerJournalWriteFailure()
            // Rethrown after counting, so the failure still reaches the supervisor.
            throw e
        }
      sender() ! FreshlyPersisted(id, msg, JournalId(pid))
    case PleaseUnpersist(pid: JournalId) =>
      try {
        dq.remove(pid.inner)
      } catch {
        case e: Exception =>
          GlobalStats.logTriggerJournalRemoveFailure()
          throw e
      }
      sender() ! Unpersisted(pid)
    case PleaseRead(count) =>
      val msgs =
        try {
          dq.peekFront(count)
        } catch {
          case e: Exception =>
            GlobalStats.logTriggerJournalReadFailure()
            throw e
        }

      for ((pid, msg) <- msgs) {
        sender() ! FromJournal(msg, JournalId(pid))
      }

      // Sent after every FromJournal in this batch. Messages between two actors keep their order,
      // so the frontend has handled the whole batch before `polling` is cleared.
      sender() ! DonePolling(msgs.size)
  }
}

object RequestJournalActor {
  def props[T](factory: DurableQueueFactory)(implicit serde: DurableSerializers[T]): Props =
    Props(new RequestJournalActor[T](factory))
}

trait ProcessingService[T] {
  def process(request: T): Future[Unit]
}
