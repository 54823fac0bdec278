/*
 * Logs namespace envelopes that succeeded, for replay against a checkpoint. Failed or wrong-server
 * results are dropped, as are internal, metadata, admin, superuser and suspended envelopes. Kept
 * messages go into one shared builder, and a lock guards every append and flush.
 */
package com.firebase.core.stats.replay

import akka.actor.ActorRef
import com.firebase.core.metadata.NamespaceMetadata
import com.firebase.core.namespace._
import com.firebase.core.persistence.data.CheckpointId
import com.firebase.util.collections.FbCompositeSeq

case class FbkvReplayOperationLog(checkpointId: CheckpointId, initialMetadata: NamespaceMetadata) extends ActorMessageLog[NamespaceEnvelope] {

  private var operations = FbCompositeSeq.newBuilder[(ActorRef, NamespaceEnvelope)]

  override protected def filterMessage(sender: ActorRef, env: NamespaceEnvelope, result: OperationResult): Option[(ActorRef, NamespaceEnvelope)] = {
    result match {
      case _: OperationFailure | _: WrongServerResult =>
        None
      case _ =>
        env match {
          // Only wire-protocol, client-management and data-request envelopes reach the log.
          case _: InternalEnvelope | _: MetadataEnvelope | _: AdminEnvelope | _: SuperUserEnvelope | _: SuspendedEnvelope =>
            None
          case s: PersistentClientEnvelope =>
            s match {
              case _: WireProtocolEnvelope =>
                Some(sender -> s)
              // Client management is recorded under the new client's actor for NewClient and under
              // the original sender for CloseClient.
              case ClientManagementEnvelope(msg, _) =>
                msg match {
                  case _: NewClient =>
                    // the new client's actor is carried as the operation's result
                    Some(result.asInstanceOf[OperationSuccess].data.asInstanceOf[ActorRef] -> s)
                  case CloseClient =>
                    Some(sender -> s)
                }
            }
          case s: DataRequestEnvelope =>
            Some(sender -> s)
        }
    }
  }

  override protected def recordMessageInternal(sender: ActorRef, env: NamespaceEnvelope): Unit = {
    synchronized {
      operations += (sender -> env)
    }
  }

  override def flushMessages(): ActorMessageLogSnapshot[NamespaceEnvelope] = {
    synchronized {
      // The result is taken before the clear, so the snapshot keeps the buffered entries and the
      // next flush starts empty.
      val result = operations.result()
      operations.clear()
      // Every snapshot carries the metadata and checkpoint given at construction, whatever was
      // logged.
      ActorMessageLogSnapshot(initialMetadata, checkpointId, result)
    }
  }
}
