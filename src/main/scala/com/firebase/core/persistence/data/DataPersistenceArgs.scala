/*
 * Bundles the inputs for building one namespace's data persistence layer into a single value. The
 * factory's default args overload reads only ns, stats, publisher, maxDocBytesLimit and
 * maxDataCacheSize, so the other fields reach an implementation only if it overrides that
 * overload.
 */
package com.firebase.core.persistence.data

import akka.actor.{ActorRefFactory, Scheduler}
import com.firebase.core.metadata.NamespaceId
import com.firebase.core.namespace.annealing.AnnealingSystem
import com.firebase.core.stats.NamespaceStats
import com.firebase.core.triggers.Publisher

import java.time.Clock

case class DataPersistenceArgs(ns: NamespaceId,
                               stats: NamespaceStats,
                               publisher: Publisher,
                               maxDocBytesLimit: Long,
                               maxDataCacheSize: Option[Long],
                               actorFactory: ActorRefFactory,
                               scheduler: Scheduler,
                               clock: Clock,
                               hostname: String,
                               clusterVersion: Int,
                               annealingSystem: AnnealingSystem)
