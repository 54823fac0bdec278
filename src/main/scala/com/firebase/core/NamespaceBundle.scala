package com.firebase.core

import com.firebase.core.metadata.{NamespaceId, NamespaceMetadata, Project}
import com.firebase.core.namespace.NamespaceQueue
import com.firebase.core.stats.NamespaceStats
import com.firebase.util.misc.Provider

/**
 * Everything the server holds for one loaded namespace: its stats, the queue to its actor, its
 * current metadata and its profiler. The stopper stops the namespace's data persistence.
 */
class NamespaceBundle(val stats: NamespaceStats,
                      val queue: NamespaceQueue,
                      metadataProvider: Provider[NamespaceMetadata],
                      val profilerMessenger: ProfilerMessenger,
                      stopper: Unit => Unit) {

  /** The latest metadata, read on each call. */
  def metadata: NamespaceMetadata = metadataProvider.get()

  def ns: NamespaceId = stats.ns

  def namespace: String = ns.namespace

  def project: Option[Project] = metadata.project.value

  def profiler: ProfilerMessenger = profilerMessenger

  def stopDataPersistence(): Unit = stopper(())
}
