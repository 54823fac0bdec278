/*
 * Publishes function payloads through one durable wrapper shared by every queue the factory makes,
 * instead of one actor per namespace. Payloads are first serialized with the JSON disk encoder.
 * They are then resolved to a per-namespace publisher. That publisher comes from a
 * case-insensitive map, filled either by factory calls or lazily from stored namespace metadata.
 * Each queue drops batches and payloads that reach the feature-flag limits and logs them to the
 * event audit log as failed.
 */
package com.firebase.core.triggers

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

import akka.actor.{ActorRef, ActorContext}

import com.firebase.core.persistence.PersistenceConfig
import com.firebase.core.persistence.service.{DurableService, DurableSerializers, DurabilityConfig}
import com.firebase.core.stats.{EventAuditLog, GlobalStats}
import com.firebase.core.triggers.TriggerQueue.Factory
import com.firebase.util.collections.CaseInsensitiveSingletonHashMap
import com.firebase.util.encoding.json.JSONEncoder
import com.firebase.util.logging.Logging
import com.firebase.util.misc.FeatureFlags._
import com.firebase.util.triggers.{FunctionDiskPersistenceModule, FunctionPayload}

object PerServerTriggerQueue extends Logging {

  val diskEncoder = JSONEncoder(extraModules = Set(FunctionDiskPersistenceModule))

  def getFactory(config: DurabilityConfig,
                 persistenceConfig: PersistenceConfig,
                 publisherFactory: Publisher.Factory)
                (implicit ec: ExecutionContext): Factory = {
    // Publishers per namespace, built on demand from the stored namespace metadata
    object NamespacePublishers extends CaseInsensitiveSingletonHashMap[Publisher] {
      /**
       * A read failure is rethrown, not treated as missing metadata. Absent metadata yields None,
       * so no publisher is cached.
       */
      override def create(namespace: String): Option[Publisher] = {
        persistenceConfig.metadataPersistence.readMetadata(namespace) match {
          case Success(maybeMetadata) => maybeMetadata.map(nsMetadata => {
            publisherFactory(PublishMetadata(nsMetadata, None))
          })
          case Failure(t) => throw t
        }
      }
    }

    // This always returns a Future and never throws. An unknown namespace or a failed lookup
    // becomes a failed Future.
    def nonDurablePublish(payload: FunctionPayload): Future[Unit] = {
      NamespacePublishers.get(payload.namespace) match {
        case Success(Some(publisher)) => publisher.publish(payload, None)
        case Success(None) => Future.failed(new IllegalStateException(s"No metadata found for ${payload.namespace}"))
        case Failure(t) => Future.failed(t)
      }
    }
    info(s"Starting trigger queue")
    // Payloads go through the durability layer as JSON bytes, and nonDurablePublish delivers them.
    val durablePublish = DurableService.wrap(config, DurableSerializers[FunctionPayload](
      req => diskEncoder.renderTo[Array[Byte]](req),
      raw => diskEncoder.parse[Array[Byte], FunctionPayload](raw)
    ), nonDurablePublish)
    (metadata: PublishMetadata, context: ActorContext) => {
      // Each factory call overwrites the namespace's publisher with one built from the supplied
      // metadata. It takes precedence over one read from storage.
      NamespacePublishers.put(metadata.namespace, publisherFactory(metadata))
      PerServerTriggerQueue(durablePublish)
    }
  }

}

case class PerServerTriggerQueue(publish: FunctionPayload => Future[Unit])
                                (implicit ec: ExecutionContext) extends TriggerQueue {

  override def triggerFunctions(payloads: List[FunctionPayload], sender: ActorRef): Unit = {
    // The comparison is strict. With a limit of 100, a batch of exactly 100 payloads is entirely
    // logged as failed and none is published.
    if (payloads.length < TriggersMaxPayloadsPerWrite.value) {
      payloads.foreach {
        // Payloads are checked one by one, so only those at or above the size limit fail. The
        // returned publish futures are not awaited.
        case (payload: FunctionPayload) if payload.minPayloadSize < TriggersMaxPayloadSize.value =>
          publish(payload)
        case (payload: FunctionPayload) =>
          GlobalStats.eventAuditLog.log(EventAuditLog.failed(payload))
      }
    } else {
      payloads.foreach { (payload: FunctionPayload) =>
        GlobalStats.eventAuditLog.log(EventAuditLog.failed(payload))
      }
    }
  }

}
