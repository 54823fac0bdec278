/*
 * Parses a JSON rules-simulation request (rules text, auth data, optional admin access and one
 * tagged action) and turns it into a SimulateRulesAndAction message. fromJSONString parses the
 * text, then rejects results that lack an action or rules. asNamespaceMessage asks the action for
 * an IOAction. The shared asIOAction validates the path string and passes the parsed Path to each
 * subclass's asPathedIOAction, which builds a Put, Transaction, Merge or Get, with path and merge
 * problems reported as BadRequest errors.
 */
package com.firebase.server.rest

import com.fasterxml.jackson.annotation.{JsonProperty, JsonSubTypes, JsonTypeInfo}
import com.fasterxml.jackson.annotation.JsonSubTypes.Type
import com.fasterxml.jackson.core.{JsonParser, JsonToken}
import com.fasterxml.jackson.databind.{DeserializationContext, JsonDeserializer, JsonMappingException}
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.firebase.core.namespace._
import com.firebase.core.security.AdminAccess
import com.firebase.util.collections.path.Path
import com.firebase.util.data.{SnapAndDepth, SparseSnapshotTree}
import com.firebase.util.encoding.json.JSONEncoder
import com.firebase.util.misc.StringHelpers
import com.firebase.util.result._

import scala.util.{Failure, Success, Try}

sealed trait ActionSimulation {
  def pathString: String
  /**
   * An unparsable path fails before any subclass code runs, with a BadRequest whose message quotes
   * the path through possiblyTruncate1k, so very long inputs are not echoed in full.
   */
  def asIOAction: Result[RestError, IOAction] = {
    Path(pathString).orError {
      RestError.BadRequest
        .withMessage(s"Invalid path: ${StringHelpers.possiblyTruncate1k(pathString)}")
    }.flatMap { path =>
      asPathedIOAction(path).map { ioAction =>
        ioAction
      }
    }
  }

  def asPathedIOAction(path: Path): Result[RestError, IOAction]
}

case class PutSimulation(@JsonProperty("path") pathString: String, @JsonProperty("data") snapAndDepth: SnapAndDepth)
  extends ActionSimulation {

  /**
   * Only the snapshot half of snapAndDepth reaches the Put; writes use WriteOptions with None and
   * triggers left enabled, as in the other write actions.
   */
  override def asPathedIOAction(path: Path): Result[RestError, IOAction] = new Value(
    Put(path, snapAndDepth.snap, WriteOptions(
      None,
      disableTriggers = false
    ))
  )

}

case class TransactionSimulation(@JsonProperty("path") pathString: String, @JsonProperty("data") snapAndDepth: SnapAndDepth)
  extends ActionSimulation {

  // The precondition carries a placeholder hash; only the rules are evaluated.
  override def asPathedIOAction(path: Path): Result[RestError, IOAction] = {
    new Value(Transaction(
      path, snapAndDepth.snap, RealtimeTransactionPrecondition("invalid_hash"),
      WriteOptions(
        None,
        disableTriggers = false
      )))
  }

}

case class MergeSimulation(@JsonProperty("path") pathString: String, @JsonProperty("data") updates: Map[String, SnapAndDepth])
  extends ActionSimulation {

  override def asPathedIOAction(path: Path): Result[RestError, IOAction] = {
    // Building the sparse tree from the update map can fail; its message string becomes the
    // BadRequest text, so a bad patch body fails the whole simulation.
    SparseSnapshotTree.fromMapAtPath(path, updates).errorMap(message => RestError.BadRequest.withMessage(message)).map { sparseTree =>
      Merge(path, sparseTree, WriteOptions(
        None,
        disableTriggers = false
      ))
    }
  }
}

case class ReadSimulation(@JsonProperty("path") pathString: String)
  extends ActionSimulation {

  override def asPathedIOAction(path: Path): Result[RestError, IOAction] = new Value(
    Get(path)
  )

}

object RulesSimulation {
  def fromJSONString(jsonString: String): Try[RulesSimulation] = {
    JSONEncoder.RAW.parse[RulesSimulation](jsonString).flatMap { rulesSimulation =>
        // Jackson leaves absent properties as null instead of failing, so these two checks turn a
        // missing action or rules into a Failure; auth is not checked and may stay null.
        if (rulesSimulation.action == null) {
          Failure(new RuntimeException("Missing required 'action' field"))
        } else if (rulesSimulation.rulesString == null) {
          Failure(new RuntimeException("Missing required 'rules' field"))
        } else Success(rulesSimulation)
    }
  }

  class AdminAccessDeserializer extends JsonDeserializer[Option[AdminAccess]] {
    /**
     * Only a JSON string that AdminAccess.fromString recognises is accepted; a number, an object
     * or an unknown string throws JsonMappingException, which makes the surrounding parse fail.
     */
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): Option[AdminAccess] = {
      if (jp.getCurrentToken != JsonToken.VALUE_STRING) {
        throw new JsonMappingException(jp, "Invalid admin value supplied")
      }
      val adminAccess = AdminAccess.fromString(jp.getValueAsString)
      if (adminAccess.isEmpty) {
        throw new JsonMappingException(jp, "Invalid admin value supplied")
      }
      adminAccess
    }

    // An explicit null admin value becomes None.
    override val getNullValue = None
  }
}

/**
 * The action's "type" property picks the subclass, for example {"type":"get","path":"/a"} becomes
 * ReadSimulation("/a") and "put-if-match" becomes TransactionSimulation.
 */
case class RulesSimulation(
      @JsonProperty("rules") rulesString: String,
      @JsonProperty("auth") authData: Any,
      @JsonDeserialize(using = classOf[RulesSimulation.AdminAccessDeserializer])
      @JsonProperty("admin") adminAccess: Option[AdminAccess],
      @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
      @JsonSubTypes(value = Array(
        new Type(value = classOf[PutSimulation], name = "put"),
        new Type(value = classOf[MergeSimulation], name = "patch"),
        new Type(value = classOf[ReadSimulation], name = "get"),
        new Type(value = classOf[TransactionSimulation], name = "put-if-match"))
      )
      @JsonProperty("action") action: ActionSimulation) {

  /**
   * Fails with the action's path or merge error; otherwise passes rules, auth and admin access
   * through unchanged.
   */
  def asNamespaceMessage: Result[RestError, SimulateRulesAndAction] = {
    action.asIOAction.map { ioAction =>
      SimulateRulesAndAction(rulesString, authData, ioAction, adminAccess)
    }
  }
}
