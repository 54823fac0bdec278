/*
 * Runs grouped namespace operations and records stats for each. Write batches are handed as a
 * whole to the stats wrapper. Serial operations go one by one through
 * FutureHelpers.mapSequentially. Parallel reads are traversed on the limited execution context
 * given at construction.
 */
package com.firebase.core.namespace

import akka.actor.ActorRef
import com.firebase.core.namespace.BoundedNamespaceOperationsQueue.{BatchedWritesGroup, ParallelReadsGroup}
import com.firebase.core.stats.NamespaceStats
import com.firebase.util.concurrent.{FutureHelpers, LimitedExecutionContext}

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}

class NamespaceDispatcher(nsStats: NamespaceStats, limitedCtx: LimitedExecutionContext) {

  def performWriteBatch[A](group: BatchedWritesGroup,
                           handleGroup: BatchedWritesGroup => Future[A])
                          (implicit ctx: ExecutionContext)
  : Future[A] = {
    // The batch is counted once with its full size, and then the handler runs inside the stats'
    // write-batch wrapper.
    nsStats.onNamespaceActorBatch(group.ops.size, group.statName)
    nsStats.onNamespaceActorWriteBatch(group)(handleGroup)
  }

  def performSerial[A](ops: Seq[NamespaceEnvelopePair],
                       handleEnv: (ActorRef, NamespaceEnvelope) => Future[A])
                      (implicit ctx: ExecutionContext)
  : Future[Seq[A]] = {
    FutureHelpers.mapSequentially(ops) {
      case NamespaceEnvelopePair(sender, env) =>
        // Each serial operation is counted as a batch of one and timed as non-parallel.
        nsStats.onNamespaceActorBatch(1, env.message.statName)
        nsStats.timeNamespaceActorMessage(env.message.statName, isParallel = false) {
          handleEnv(sender, env)
        }
    }
  }

  def performParallelRead[A](group: ParallelReadsGroup,
                             handleEnv: (ActorRef, NamespaceEnvelope) => Future[A])
                            (implicit ctx: ExecutionContext)
  : Future[Seq[A]] = {
    nsStats.onNamespaceActorBatch(group.ops.size, group.statName)
    // Take the minimum so as not to spawn more threads than we have ops for
    // This is an optimization for when concurrencyLevel > operations

    val maxThreads = math.min(limitedCtx.maxConcurrency, group.ops.size)
    nsStats.logParallelThreadTime(maxThreads) {
      // The thread-time logging wraps the whole traversal, while each read is also timed on its
      // own as parallel.
      limitConcurrency(group.ops) {
        case NamespaceEnvelopePair(sender, env) =>
          nsStats.timeNamespaceActorMessage(env.message.statName, isParallel = true) {
            handleEnv(sender, env)
          }
      }
    }
  }

  /**
   * The caller's implicit context is shadowed by limitedCtx. Future.traverse therefore starts f
   * for every input on the limited context, and that context bounds how many run at once.
   */
  private def limitConcurrency[I, O](inputs: Seq[I])
                                    (f: I => Future[O])
  : Future[Seq[O]] = {
    implicit val ctx = limitedCtx
    Future.traverse(inputs)(f)
  }
}

object NamespaceDispatcher {
  final val MAX_AWAIT_DURATION = 45 minutes
}
