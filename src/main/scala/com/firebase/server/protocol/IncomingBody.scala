/*
 * Client request bodies as decoded from JSON, and how they become namespace commands. Each
 * NamespaceCommand's asMessage parses the path string and any query, data or hash fields it
 * carries. It yields either a command such as Put, Listen or Merge, or a CommandFailure with
 * InvalidParameters holding the first parse error. AuthBody, GAuthBody and StatsBody extend
 * IncomingBody directly, so they have no asMessage; EchoBody is a RealtimeTestCommand. Fields
 * without @JsonProperty are read under their own short names.
 */
package com.firebase.server.protocol

import com.fasterxml.jackson.annotation.JsonProperty
import com.firebase.core.namespace._
import com.firebase.core.namespace.client.{CommandFailure, CommandResult}
import com.firebase.core.namespace.view.{SingleViewSpec, ViewSpec}
import com.firebase.util.collections.path.{Path, PathHelpers}
import com.firebase.util.data.{PathedSnap, SnapAndDepth, SparseSnapshotTree}
import com.firebase.util.result
import com.firebase.util.result.OptionInversion

sealed abstract class IncomingBody

sealed trait NamespaceCommand extends IncomingBody {
  def asMessage: result.Result[CommandResult, WireProtocolMessage]

  /**
   * Every error branch of asMessage below goes through this, including the .priority refusals and
   * the errorMap in GetBody.
   */
  def failureResponse(reason: String) = CommandFailure(InvalidParameters(reason))

  /**
   * The sparse tree is built only after the path parses, and it is built at that path.
   */
  protected def validateMergePath(pathString: String, snapsAndDepths: Map[String, SnapAndDepth]): result.Result[String, (Path, SparseSnapshotTree)] = {
    for {
      path <- Path(pathString)
      sparseSnap <- SparseSnapshotTree.fromMapAtPath(path, snapsAndDepths)
    } yield (path, sparseSnap)
  }

  /**
   * The path is parsed under the maxPathBytes and maxDepth limits carried with the snapshot. This
   * differs from validateMergePath, which calls Path with the string alone.
   */
  protected def validateDataPath(pathString: String, snapAndDepth: SnapAndDepth): result.Result[String, PathedSnap] = {
    Path(pathString, snapAndDepth.maxPathBytes, snapAndDepth.maxDepth).map(path => PathedSnap(path, snapAndDepth.snap))
  }
}

trait RealtimeTestCommand extends IncomingBody

/**
 * When h is present, the write becomes a Transaction conditioned on that hash; when h is absent,
 * it is a plain Put. Both use WriteOptions(None, false).
 */
case class PutBody(p: String, d: SnapAndDepth, h: Option[String]) extends NamespaceCommand {
  override def asMessage: result.Result[CommandResult, WireProtocolMessage] = validateDataPath(p, d) match {
    case result.Value(PathedSnap(path, data)) => {
      h match {
        case Some(hash) => {
          // A transaction on a .priority path is refused, but a plain put on one is allowed.
          if (path.isPriorityPath) {
            result.Error(failureResponse("Cannot perform transaction on priority"))
          }
          else {
            result.Value(Transaction(path, d.snap, new RealtimeTransactionPrecondition(hash), new WriteOptions(None, false)))
          }
        }
        case None => {
          result.Value(Put(path, d.snap, new WriteOptions(None, false)))
        }
      }

    }
    case result.Error(errorReason) => result.Error(failureResponse(errorReason))
  }
}
/**
 * Merges at path p, using a sparse tree built from d at that path.
 */
case class MergeBody(p: String, d: Map[String, SnapAndDepth], h: Option[String]) extends NamespaceCommand {
  override def asMessage: result.Result[CommandResult, WireProtocolMessage] = validateMergePath(p, d) match {
    // Unlike a plain put, a merge on a .priority path is always refused.
    case result.Value((path, sparseTree)) => if (!path.isPriorityPath) {
      result.Value(Merge(path, sparseTree, new WriteOptions(None, false)))
    }
    else {
      result.Error(failureResponse("can't merge on a .priority path."))
    }
    case result.Error(errorReason) => result.Error(failureResponse(errorReason))
  }
}

/**
 * Untagged listen on p for a set of queries. The optional plain hash h and the optional compound
 * hash ch are passed together in a ListenHash.
 */
case class ListenBody(p: String, q: Option[List[Query]], h: Option[String], ch: Option[CompoundHash]) extends NamespaceCommand {
  override def asMessage: result.Result[CommandResult, WireProtocolMessage] = {
    val parsed = for {
      path <- Path(p)
      parsedQueries <- QueryHelper.querySetFromWireProtocol(q)
      // The ascription gives Option[Result] so that unwrapResult from OptionInversion applies; an
      // error from a present ch ends the parse.
      compoundHash <- (ch.map(_.asMessage): Option[result.Result[String, com.firebase.util.data.CompoundHash]]).unwrapResult
    } yield (path, parsedQueries, compoundHash)

    parsed match {
      case result.Value((path, parsedQueries, compoundHash)) => result.Value(Listen(UnTaggedListen(ViewSpec(path, parsedQueries)), ListenHash(h, compoundHash)))
      case result.Error(errorReason) => result.Error(failureResponse(errorReason))
    }
  }
}
/**
 * Single-query listen. When t is present it becomes a TaggedListen with that tag, otherwise an
 * UnTaggedListen, in both cases over a SingleViewSpec.
 */
case class TaggedListenBody(p: String, q: Option[Query], h: Option[String], ch: Option[CompoundHash], t: Option[Int]) extends NamespaceCommand {
  override def asMessage: result.Result[CommandResult, WireProtocolMessage] = {
    val parsed = for {
      path <- Path(p)
      parsedQuery <- QueryHelper.validateSingleQuery(q)
      compoundHash <- (ch.map(_.asMessage): Option[result.Result[String, com.firebase.util.data.CompoundHash]]).unwrapResult
    } yield (path, parsedQuery, compoundHash)

    parsed match {
      case result.Value((path: Path, parsedQuery: com.firebase.util.data.Query[_], compoundHash)) => {
        val viewSpec = SingleViewSpec(path, parsedQuery)
        val listenSpec = t match {
          case Some(tag) => TaggedListen(tag, viewSpec)
          case None => UnTaggedListen(viewSpec)
        }
        result.Value(Listen(listenSpec, ListenHash(h, compoundHash)))
      }
      case result.Error(errorReason) => result.Error(failureResponse(errorReason))
    }
  }
}
/**
 * Removal counterpart of ListenBody. Path and queries are parsed the same way, but there are no
 * hash fields and the listen is always untagged.
 */
case class UnListenBody(p: String, q: Option[List[Query]]) extends NamespaceCommand {
  override def asMessage: result.Result[CommandResult, WireProtocolMessage] = {
    val parsed = for {
      path <- Path(p)
      parsedQueries <- QueryHelper.querySetFromWireProtocol(q)
    } yield (path, parsedQueries)

    parsed match {
      case result.Value((path, parsedQueries)) => result.Value(UnListen(UnTaggedListen(ViewSpec(path, parsedQueries))))
      case result.Error(errorReason) => result.Error(failureResponse(errorReason))
    }
  }
}

/**
 * Removal counterpart of TaggedListenBody, which chooses tagged or untagged by the same rule on t.
 */
case class TaggedUnListenBody(p: String, q: Option[Query], t: Option[Int]) extends NamespaceCommand {
  override def asMessage: result.Result[CommandResult, WireProtocolMessage] = {
    val parsed = for {
      path <- Path(p)
      parsedQuery <- QueryHelper.validateSingleQuery(q)
    } yield (path, parsedQuery)

    parsed match {
      case result.Value((path, parsedQuery)) => {
        val viewSpec = SingleViewSpec(path, parsedQuery)
        val listenSpec = t match {
          case Some(tag) => TaggedListen(tag, viewSpec)
          case None => UnTaggedListen(viewSpec)
        }
        result.Value(UnListen(listenSpec))
      }
      case result.Error(errorReason) => result.Error(failureResponse(errorReason))
    }
  }
}

/**
 * There is no priority or transaction check here. Any path that passes the snapshot's limits
 * becomes an OnDisconnectPut.
 */
case class OnDisconnectPutBody(p: String, d: SnapAndDepth) extends NamespaceCommand {
  override def asMessage: result.Result[CommandResult, WireProtocolMessage] = validateDataPath(p, d) match {
    case result.Value(PathedSnap(path, data)) => result.Value(OnDisconnectPut(path, data))
    case result.Error(errorReason) => result.Error(failureResponse(errorReason))
  }

}
/**
 * Makes the same checks as MergeBody, including refusing .priority paths, but yields an
 * OnDisconnectMerge.
 */
case class OnDisconnectMergeBody(p: String, d: Map[String, SnapAndDepth]) extends NamespaceCommand {
  override def asMessage: result.Result[CommandResult, WireProtocolMessage] = validateMergePath(p, d) match {
    case result.Value((path, sparseTree)) => if (!path.isPriorityPath) {
      result.Value(OnDisconnectMerge(path, sparseTree))
    }
    else {
      result.Error(failureResponse("can't merge on a .priority path."))
    }
    case result.Error(errorReason) => result.Error(failureResponse(errorReason))
  }
}
/**
 * Only the path is validated, and a valid path yields an OnDisconnectCancel.
 */
case class OnDisconnectCancelBody(p: String, d: Any) extends NamespaceCommand {
  override def asMessage: result.Result[CommandResult, WireProtocolMessage] = Path(p) match {
    case result.Value(path) => result.Value(OnDisconnectCancel(path))
    case result.Error(errorReason) => result.Error(failureResponse(errorReason))
  }
}
/**
 * q defaults to None. The result of validateSingleQuery is wrapped in Some, and errorMap turns any
 * parse reason into InvalidParameters.
 */
case class GetBody(p: String, q: Option[Query] = None) extends NamespaceCommand {
  override def asMessage: result.Result[CommandResult, WireProtocolMessage] = {
    val parsed = for {
      path <- Path(p)
      parseQuery <- QueryHelper.validateSingleQuery(q)
    } yield Get(path , Some(parseQuery))
    parsed.errorMap(reason => failureResponse(reason))
  }
}

/**
 * Always succeeds, because there are no fields to check.
 */
case class UnAppcheckBody() extends NamespaceCommand {
  override def asMessage: result.Result[CommandResult, WireProtocolMessage] = result.Value(UnAppCheck())
}

/**
 * Always succeeds: the token string under token is wrapped as given, with no parsing.
 */
case class AppcheckBody(@JsonProperty("token") rawToken: String) extends NamespaceCommand {
  override def asMessage: result.Result[CommandResult, WireProtocolMessage] = result.Value(AppCheck(RawAppCheckToken(rawToken)))
}

/**
 * This is not a NamespaceCommand, so it has no asMessage, and code that receives it must match on
 * it directly.
 */
case class AuthBody(cred: String, ruleset: Option[String]) extends IncomingBody

case class UnAuthBody() extends NamespaceCommand {
  override def asMessage: result.Result[CommandResult, WireProtocolMessage] = result.Value(UnAuth())
}

/**
 * Like AuthBody, this has no asMessage. authvar and noauth are optional overrides read from those
 * JSON keys.
 */
case class GAuthBody(cred: String, @JsonProperty("authvar") overrideAuthVar: Option[Map[String, Any]], @JsonProperty("noauth") overrideNoAuth: Option[Boolean]) extends IncomingBody

/**
 * c is a string-to-integer map, and there is no asMessage.
 */
case class StatsBody(c: Map[String, Int]) extends IncomingBody

case class EchoBody(d: String) extends RealtimeTestCommand
