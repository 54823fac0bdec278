/*
 * Connects one realtime client connection to a per-client actor inside a namespace. The
 * companion's factory registers the connection through the namespace bundle's queue and wraps the
 * actor reference it gets back. After that, each incoming data message is dispatched by body type,
 * counted in namespace or global stats, and forwarded to that actor as a numbered request.
 * Requests answered locally (echo, stats, parse errors) go to the same actor wrapped as early
 * command results, and connection closure is forwarded as a close message.
 */
package com.firebase.server.protocol

import akka.actor.ActorRef
import com.firebase.core.NamespaceBundle
import com.firebase.core.metadata.RulesetLabel
import com.firebase.core.namespace._
import com.firebase.core.namespace.client._
import com.firebase.core.namespace.view.CompoundViewSpec
import com.firebase.core.security.{JwtOrSecret, SecurityClaims}
import com.firebase.core.stats.{GlobalStats, NamespaceStats, StatsHelper}
import com.firebase.core.util.QualifiedHostname
import com.firebase.util.logging.Logging
import com.firebase.util.misc.Protocol
import com.firebase.util.result.{Error, Value}

import scala.concurrent.{ExecutionContext, Future}

/**
 * Carries the host the queue reported as the current owner, so a caller can redirect the client
 * there.
 */
case class WrongServerException(newOwner: QualifiedHostname) extends Exception(s"Namespace moved to $newOwner")
case class VisibleOperationFailureException(failure: VisibleOperationFailure) extends Exception(failure.reason)

object DataClient {

  /**
   * The future fails with WrongServerException on a redirect and with
   * VisibleOperationFailureException on a visible failure. It fails with IllegalArgumentException
   * when a success carries anything other than an ActorRef, and with a MatchError for any other
   * result type.
   */
  def apply(outbound: OutboundConnection.OutboundRealtimeConnection,
            bundle:   NamespaceBundle,
            isForgeReferrer: Boolean)
           (implicit ctx: ExecutionContext,
            protocol: Protocol): Future[DataClient] = {

    val op = ClientManagementEnvelope(NewClient(outbound, isForgeReferrer), protocol)
    bundle.queue.send(op).flatMap {
      case result: OperationSuccess => result.data match {
        case ref: ActorRef => Future.successful(new DataClient(ref, bundle.stats))
        case data          => Future.failed(new IllegalArgumentException(s"Illegal response to new client: $data"))
      }
      case result: WrongServerResult        => Future.failed(WrongServerException(result.redirectHostname))
      case result: VisibleOperationFailure  => Future.failed(VisibleOperationFailureException(result))
    }(ctx)

  }

}

/**
 * Every call is a fire-and-forget tell to dcRef, and no method waits for a reply.
 */
class DataClient(dcRef: ActorRef, nsStats: NamespaceStats) extends Logging {

  private def sendToDataClientActor(msg: RealtimeRequest): Unit = dcRef ! msg

  def onConnectionClosed(p: Protocol): Unit = sendToDataClientActor(CloseDataClient(p))

  def onDataMessage(dataMessage: IncomingDataMessage, protocol: Protocol): Unit = {

    val requestNum = dataMessage.requestNum

    dataMessage.incomingBody match {
      case x:NamespaceCommand => handleNamespaceCommand(requestNum, x, protocol)
      // The ruleset string is parsed before any credentials are used, so a bad label is answered
      // with InvalidParameters and no auth operation reaches the actor.
      case AuthBody(cred, ruleset) => RulesetLabel.parseOpt(ruleset) match {
        case Value(label) =>
          val claims = SecurityClaims(Some(JwtOrSecret(cred)), label)
          handleNamespaceOperation(AuthOperation(requestNum, claims, protocol))
        case Error(msg) => sendResult(requestNum, CommandFailure(InvalidParameters(msg)))
      }
      case GAuthBody(cred, overrideAuthVar, overrideNoAuth) =>
        val authVar =
          // With overrideNoAuth = Some(true) and overrideAuthVar = None, this yields Some(null), a
          // present but null auth variable. Some(false) or None yields None, and any given
          // overrideAuthVar wins.
          if (overrideNoAuth.exists(x => x) && overrideAuthVar.isEmpty) Some(null)
          else overrideAuthVar
        handleNamespaceOperation(GCloudAuthOperation(requestNum, cred, authVar, protocol))
      case testCmd:RealtimeTestCommand => handleTestOperation(requestNum, testCmd)
      case StatsBody(counters) => handleStats(requestNum, counters)
    }

  }

  private def sendResult(reqNum: Long, result: CommandResult): Unit = {
    sendToDataClientActor(EarlyCommandResult(reqNum, result))
  }

  private def handleTestOperation(requestNum: Long, operation: RealtimeTestCommand): Unit = operation match {
    case EchoBody(msg)          => sendResult(requestNum, handleEcho(msg))
  }

  private def handleNamespaceCommand(requestNum: Long, cmd: NamespaceCommand, protocol: Protocol): Unit = {

    // A failed conversion is already a CommandResult, so it is sent back directly and never
    // counted as a namespace operation.
    cmd.asMessage match {
      case Error(e) => sendResult(requestNum, e)
      case Value(operation) => handleNamespaceOperation(NamespaceOperation(requestNum, WireProtocolEnvelope(operation, protocol)))
    }

  }

  /**
   * Stats are logged before forwarding, so an operation is counted even if the actor later rejects
   * it.
   */
  def handleNamespaceOperation(operation: NumberedPersistentOperation): Unit = {
    logNamespaceOperation(operation)
    sendToDataClientActor(operation)
  }

  private def logNamespaceOperation(op: NumberedPersistentOperation): Unit = op match {
    case NamespaceOperation(_, WireProtocolEnvelope(env, _)) => env match {
      case _: Put | _: Transaction => nsStats.logRealtimePut()
      case _: Merge => nsStats.logRealtimeMerge()
      case _: Get => nsStats.logRealtimeGet()
      case Listen(listenSpec, hashes) =>
        nsStats.logRealtimeListen()
        // The compound hash is counted for every listen, tagged or not.
        hashes.compoundHash foreach { _ => nsStats.logCompoundHash() }
        listenSpec match {
          // Untagged listens are counted, and compound listens are counted only when they are also
          // untagged.
          case _: UnTaggedListen =>
            nsStats.logUntaggedListen()
            listenSpec.viewSpec match {
              case _: CompoundViewSpec => nsStats.logCompoundListen()
              case _ => // pass
            }
          case _ => // pass
        }
      case _: OnDisconnectPut => nsStats.logRealTimeOnDisconnectPut()
      case _: OnDisconnectMerge => nsStats.logRealTimeOnDisconnectMerge()
      case _: OnDisconnectCancel => nsStats.logRealTimeOnDisconnectCancel()
      case _: UnListen => nsStats.logRealtimeUnListen()
      // These operations are forwarded but not counted.
      case _: Auth | _: UnAuth | _: GetShallow => // pass
      case _: AppCheck | _: UnAppCheck => // pass
    }
    case _:AuthOperation => // TODO: do we want to log/count these?
    case _:GCloudAuthOperation => GlobalStats.logRealtimeGCloudAuth()
  }

  private def handleStats(requestNum: Long, counters: Map[String, Int]): Unit = {
    val iter = counters.iterator
    while(iter.hasNext) {
      val (stat, value) = iter.next()
      // Each entry is checked separately, and names that fail the check are skipped silently. The
      // reply is DEFAULT_OK even when the map is empty or every name is rejected.
      if(StatsHelper.VALID_BQ_STAT_NAME.run(stat)) {
        nsStats.incrementClientStat(stat, value)
      }
    }
    sendResult(requestNum, CommandResult.DEFAULT_OK)
  }

  /**
   * Returns the payload unchanged as a success.
   */
  private def handleEcho(data: String): CommandResult = CommandSuccess(data)

}
