package com.firebase.core.namespace

import akka.actor.ActorRef

import scala.concurrent.{ExecutionContext, Future}

import com.firebase.core.metadata.NamespaceMetadata
import com.firebase.core.namespace.access.{NamespaceAccessor, OneOffNamespaceAccessor}
import com.firebase.core.stats.NamespaceStats
import com.firebase.core.persistence.PersistenceException
import com.firebase.core.persistence.data.{DataPersistenceLayer, QuerySettings}
import com.firebase.util.collections.path.PathHelpers
import com.firebase.util.collections.tree.LeafTree
import com.firebase.util.concurrent.LimitedExecutionContext
import com.firebase.util.data.{ChangeTracker, RequestContext, ReadContext, SparseSnapshotTree}
import com.firebase.util.misc.Provider

object PrefetchQueue {
  /**
    * Primes the cache for a batch of incoming writes.
    *
    * If the cache saturates (ie. more writes exist in this batch than we otherwise would
    * put in cache), nodes that we read first will get evicted as we read nodes later in the
    * batch.
    *
    * To make the most of this batch read, we stick all of our reads at the beginning of
    * the write transaction so that a) writes don't obsolesce reads and b) if eviction does
    * occur, it occurs for data that will not be read by the transaction anyway (as the read
    * will have already happened in entirety).
    *
    * E.g.:
    *
    * {{{
    *   // batch-write a bunch of data, including some children of `foo`. Including the read would
    *   // (hypothetically) saturate the cache and evict `/foo` before we get to it
    *
    *   // prime the cache by performing a batch read
    *   dataPersistence.readHint(Seq("/foo", ...))
    *
    *   // not evicted since we recently read it, so the merge will happen in memory
    *   dataPersistence.merge("/foo", ...)
    * }}}
    *
    * Assumes that the path-sets are ordered in some fashion such that restricting the
    * parallelism of the execution context will prevent the last write(s) from being
    * asynchronously completed (this ensures that the worst-case scenario is a noop,
    * and not buffer bloat).
    */
  def primeWrite(ops: Iterable[(NamespaceAccessor, SparseSnapshotTree)],
                 stats: NamespaceStats,
                 persistence: DataPersistenceLayer,
                 concurrency: Long,
                 isOnDisconnect: Boolean)
                (underlyingCtx: ExecutionContext)
                (implicit rctx: ReadContext): Future[Unit] = {
    val requestCtx = RequestContext.withPrefetch()
    // Every Future below runs on this wrapper, so at most `concurrency` tasks run at once on the
    // underlying context.
    implicit val ctx: ExecutionContext = new LimitedExecutionContext(underlyingCtx, concurrency)
    stats.logPrefetch(ops)

    // collect the paths of all non-empty leaves (priority paths map to their parent)
    // so the cache can be primed with a single batch read
    val pathsFut = Future {
      val builder = new LeafTree.Skeleton.Builder

      ops foreach { case (_, tree) =>
        tree.foreach { (p, snap) =>
          if (snap.nonEmpty) {
            // A priority node is stored under its parent, so the parent is what must be read.
            builder += (if (p.isPriorityPath) p.dropRight(1) else p)
          }
        }
      }
      builder.result()
    }

    // A failed rule check or resolution fails the whole Future, so no read hint is issued.
    val rulesFut = Future.traverse(ops) { case (accessor, tree) =>
      // Empty trees skip resolution and rule checks entirely.
      if (tree.nonEmpty) Future {
        stats.timePrefetchRulesTriggers {
          val resolved = accessor.resolveDeferredValueTree(requestCtx, tree, accessor.namespaceManager.dataPersistence, new ChangeTracker())
          // On-disconnect writes are checked snapshot by snapshot at each snapshot's own path;
          // ordinary writes are checked as one tree from the root.
          if (isOnDisconnect) {
            resolved.iterator.foreach { snap =>
              accessor.verifyCanWrite(WriteData(snap.path, SparseSnapshotTree(snap.snap)), requestCtx)
            }
          } else {
            accessor.verifyCanWrite(WriteData(Nil, resolved), requestCtx)
          }
          // resolve any function payloads. note that this is not atomic; we may
          // resolve values the rule ultimately rejects
          accessor.resolveFunctionPayloads(WriteData(Nil, resolved), requestCtx, WriteOptions(None, disableTriggers = false))
        }
      } else {
        Future.unit
      }
    }

    // The cache is primed only after every rule check has succeeded.
    rulesFut.flatMap(_ => pathsFut.flatMap { case (pathsToRead) =>
      (if (pathsToRead.nonEmpty) {
        Future {
          persistence.readHint(pathsToRead, QuerySettings.FULL_READ.copy(loadAll = true))
        }
      } else {
        Future.unit
      }).map(_ => ())
    })
  }

  def primeWriteBatch(ops: Iterable[NamespaceEnvelopePair],
                      namespace: NamespaceManager,
                      metadata: Provider[NamespaceMetadata],
                      nsStats: NamespaceStats,
                      blockingEC: ExecutionContext,
                      concurrency: Long,
                      getPersistentAccessor: ActorRef => Option[NamespaceAccessor])
                     (implicit rctx: ReadContext,
                      nonBlockingEC: ExecutionContext): Future[Any] = {
    def extractFromMessage(msg: NamespaceMessage): SparseSnapshotTree = {
      msg match {
        case write: Write => write.writeData.sparse
        case _ => SparseSnapshotTree.empty
      }
    }

    // Only wire-protocol envelopes with a persistent accessor and data requests are primed; other
    // envelopes are dropped. Non-Write messages give an empty tree, which skips rule checks.
    val primePairs = ops.flatMap { case NamespaceEnvelopePair(senderRef, env) =>
      // depending on the envelope type, we might be able to figure out an accessor
      // we can use for pre-fetching

      env match {
        case WireProtocolEnvelope(msg, _) =>
          getPersistentAccessor(senderRef).map { accessor =>
            (accessor, extractFromMessage(msg))
          }
        case DataRequestEnvelope(msg, debugTarget, isExportRequest, clientInfo, meta, _) =>
          val accessor = new OneOffNamespaceAccessor(metadata, namespace, debugTarget, isExportRequest, Some(clientInfo), meta)
          Some((accessor, extractFromMessage(msg)))
        case _ =>
          None
      }
    }

    primeWrite(primePairs, nsStats, namespace.dataPersistence, concurrency, isOnDisconnect = false)(blockingEC)
      .recover {
        // Only persistence failures are mapped here; rule or other failures propagate unchanged.
        case e: PersistenceException => mapPersistenceException(e)
      }(nonBlockingEC)
  }
}
