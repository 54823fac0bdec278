/*
 * Records what the rules engine reports while it checks a simulated read or write, and turns that
 * record into JSON. SimulationDebugTarget receives the engine's callbacks, files each one as a
 * SimulationEvent in a read list or a write list, and keeps the final outcome of each side.
 * simulationResults then packs both sides into SimulationResults. SimulationEventSerializer writes
 * each event as an object tagged by a "type" field, and Jackson uses it for SimulationEvent values
 * once SimulationEventSerializerModule is registered on the mapper. Rule errors reach an event
 * only when logException is called while a rule body runs inside logRuleExecution.
 */
package com.firebase.core.namespace

import com.firebase.core.namespace.rules.engine.RulesDebugTarget
import com.firebase.core.namespace.rules.tree._
import com.firebase.core.namespace.rules.util.{FileLocation, RulesEvaluationException}
import com.firebase.util.collections.path._
import com.fasterxml.jackson.databind.ser.Serializers
import com.fasterxml.jackson.databind._
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import com.fasterxml.jackson.module.scala.JacksonModule
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonInclude.Include
import scala.collection.mutable.ListBuffer
import com.fasterxml.jackson.core.JsonGenerator
import com.firebase.util.data.SparseSnapshotTree

/**
 * One side's outcome: its events, in the order they were logged, and whether access was granted.
 */
case class SecurityCheckResults(events: List[SimulationEvent], success: Boolean)
/**
 * Jackson's Scala module treats None as empty, so NON_EMPTY drops any side whose result was never
 * set. A simulation that only reads therefore emits no writeEvents key.
 */
case class SimulationResults(@JsonInclude(value = Include.NON_EMPTY) readEvents: Option[SecurityCheckResults],
                             @JsonInclude(value = Include.NON_EMPTY) writeEvents: Option[SecurityCheckResults])

sealed trait SimulationEvent

object SimulationEventSerializer extends StdSerializer[SimulationEvent](classOf[SimulationEvent]) {

  val TYPE = "type"

  /**
   * Used for the case objects, which carry nothing but their tag. For example, AdminWriteAllowed
   * is written as {"type":"admin_write_allowed"}.
   */
  private[this] def writeObjectWithType(jgen: JsonGenerator, typ: String) {
    jgen.writeStartObject()
    jgen.writeStringField(TYPE, typ)
    jgen.writeEndObject()
  }

  override def serialize(value: SimulationEvent, jgen: JsonGenerator, provider: SerializerProvider): Unit = {
    value match {
      case ForgeReadAtRootDenied => writeObjectWithType(jgen, "forge_root_read_denied")
      case AdminReadAllowed => writeObjectWithType(jgen, "admin_allowed")
      case AdminReadOnlyAllowed => writeObjectWithType(jgen, "admin_read_only_allowed")
      case AdminReadOnlyWriteDenied => writeObjectWithType(jgen, "admin_read_only_write_denied")
      case AdminWriteAllowed => writeObjectWithType(jgen, "admin_write_allowed")
      case AdminWriteOnlyAllowed => writeObjectWithType(jgen, "admin_write_only_allowed")
      case AdminWriteOnlyReadDenied => writeObjectWithType(jgen, "admin_write_only_read_denied")
      // The path is written in absolute form, and line and column point at the skipped validate
      // expression in the rules source.
      case ValidationSkipped(path, fileLocation) =>
        jgen.writeStartObject()
        jgen.writeStringField(TYPE, "validation_skipped")
        jgen.writeStringField("path", path.toAbsolutePathString)
        jgen.writeNumberField("line", fileLocation.line)
        jgen.writeNumberField("column", fileLocation.column)
        jgen.writeEndObject()
      // The type field names the rule kind, such as "read", rather than the event class. Each
      // error becomes {error, line, column}, and the array is empty when the rule raised none.
      case RuleExecution(ruleType, path, fileLocation, ruleText, result, errors) =>
        jgen.writeStartObject()
        jgen.writeStringField(TYPE, ruleTypeString(ruleType))
        jgen.writeStringField("path", path.toAbsolutePathString)
        jgen.writeNumberField("line", fileLocation.line)
        jgen.writeNumberField("column", fileLocation.column)
        jgen.writeStringField("expr", ruleText)
        jgen.writeBooleanField("result", result)
        jgen.writeArrayFieldStart("errors")
        for (exc <- errors) {
          jgen.writeStartObject()
          jgen.writeStringField("error", exc.getMessage)
          jgen.writeNumberField("line", exc.location.line)
          jgen.writeNumberField("column", exc.location.column)
          jgen.writeEndObject()
        }
        jgen.writeEndArray()
        jgen.writeEndObject()
    }
  }

  def ruleTypeString(ruleType: RuleType) = ruleType match {
    case ReadRule => "read"
    case WriteRule => "write"
    case ValidateRule => "validate"
  }
}

object SimulationEventSerializerResolver extends Serializers.Base {
  private val SIMULATION_EVENT = classOf[SimulationEvent]
  /**
   * Returning null tells Jackson that this resolver has nothing for the type, so other serializers
   * get their turn. Any class assignable to SimulationEvent, including each case object's class,
   * gets the one shared serializer.
   */
  override def findSerializer(config: SerializationConfig, javaType: JavaType, beanDesc: BeanDescription): JsonSerializer[_] = {
    if (!SIMULATION_EVENT.isAssignableFrom(javaType.getRawClass)) {
      return null
    }
    SimulationEventSerializer
  }
}

object SimulationEventSerializerModule extends Module with JacksonModule {
  // Adds the resolver to a mapper's serializers when this module is registered on it.
  this += { _.addSerializers(SimulationEventSerializerResolver) }
}

case object ForgeReadAtRootDenied extends SimulationEvent
case object AdminReadAllowed extends SimulationEvent
case object AdminReadOnlyAllowed extends SimulationEvent
case object AdminReadOnlyWriteDenied extends SimulationEvent
case object AdminWriteAllowed extends SimulationEvent
case object AdminWriteOnlyAllowed extends SimulationEvent
case object AdminWriteOnlyReadDenied extends SimulationEvent
case class ValidationSkipped(path: Path, fileLocation: FileLocation) extends SimulationEvent
case class RuleExecution(ruleType: RuleType, path: Path, fileLocation: FileLocation,
                         ruleText: String, result: Boolean, errors: List[RulesEvaluationException]) extends SimulationEvent

class SimulationDebugTarget extends RulesDebugTarget {

  /**
   * readEvents and writeEvents are only ever appended to, so events build up over the instance's
   * whole life.
   */
  private[this] val writeEvents = ListBuffer.empty[SimulationEvent]
  private[this] val readEvents = ListBuffer.empty[SimulationEvent]
  /**
   * Stays None until a result callback runs; simulationResults reports the read side only once
   * this is set.
   */
  private[this] var readResult: Option[Boolean] = None
  private[this] var writeResult: Option[Boolean] = None
  /**
   * Holds the exceptions logged while the current rule body runs; each logRuleExecution empties it
   * before evaluating.
   */
  private[this] val errorQueue = ListBuffer.empty[RulesEvaluationException]

  /**
   * Validate rules count as part of a write, so their executions are listed with the write events.
   */
  private[this] def queueForRule(ruleType: RuleType) = ruleType match {
    case ReadRule => readEvents
    case (WriteRule|ValidateRule) => writeEvents
  }

  /**
   * For example, readResult Some(false) with two read events gives readEvents =
   * Some(SecurityCheckResults(both events, false)). If readResult is None, any read events that
   * were logged are left out.
   */
  def simulationResults = SimulationResults(readResult.map(SecurityCheckResults(readEvents.toList,_)),
                                            writeResult.map(SecurityCheckResults(writeEvents.toList,_)))

  /**
   * fn is by-name and is evaluated exactly once, after the queue is cleared, so exactly the errors
   * logged while it runs are attached to this rule. When maybeRule is None, the result is passed
   * through and no event is recorded.
   */
  override def logRuleExecution(ruleType: RuleType, path: Path, maybeRule: Option[RuleExpression])(fn: => Boolean): Boolean = {
    errorQueue.clear()
    val result = fn
    if (maybeRule.isDefined) {
      val rule = maybeRule.get
      val queue = queueForRule(ruleType)
      queue +=
        RuleExecution(ruleType, path, rule.location, rule.expressionText.escapedString, result, errorQueue.toList)
      // Emptying the queue here keeps errors already attached to this rule from staying queued
      // after the call.
      errorQueue.clear()
    }
    result
  }

  /**
   * This and the other empty callbacks are ignored, so what they report never appears in the
   * results.
   */
  override def logNoRulesOnPath(orRule: OrRule, path: Path) { }

  /**
   * The default read event has an empty path (Nil) and the literal expression "true", and it
   * counts as a granted read.
   */
  override def logDefaultReadResult(expr: RuleExpression) {
    readEvents += RuleExecution(ReadRule, Nil, expr.location, "true", true, Nil)
    logReadResult(true)
  }

  override def logException(err: RulesEvaluationException) {
    errorQueue += err
  }

  override def logValidationFailed() {}

  override def logReachedEndOfPath(orRule: OrRule) {}

  override def logWriteResult(succeeded: Boolean) {
    writeResult = Some(succeeded)
  }

  override def logWriteAttempt(path: Path, writeData: SparseSnapshotTree, authString: => String) {}

  override def logReadAttempt(path: Path, authString: => String) {}

  override def logDefaultWriteResult(expr: RuleExpression) = {
    // The default is recorded as a WriteRule execution with the same empty path and "true"
    // expression.
    writeEvents += RuleExecution(WriteRule, Nil, expr.location, "true", true, Nil)
    logWriteResult(true)
  }

  /**
   * Skipped validations are listed among the write events.
   */
  override def logValidationSkipped(expression: RuleExpression, path: Path) {
    writeEvents += ValidationSkipped(path, expression.location)
  }

  override def logReadResult(succeeded: Boolean) {
    readResult = Some(succeeded)
  }

  /**
   * Records only the event; the read result is left for another callback to set.
   */
  override def logForgeReadAtRootDenied() {
    readEvents += ForgeReadAtRootDenied
  }

  override def logAdminReadAllowed() {
    readEvents += AdminReadAllowed
    logReadResult(true)
  }

  override def logAdminReadOnlyAllowed() {
    readEvents += AdminReadOnlyAllowed
    logReadResult(true)
  }

  override def logAdminReadOnlyWriteDenied() {
    // A read-only admin attempting a write is recorded as a denied write.
    writeEvents += AdminReadOnlyWriteDenied
    logWriteResult(false)
  }

  override def logAdminWriteAllowed() {
    writeEvents += AdminWriteAllowed
    logWriteResult(true)
  }

  override def logAdminWriteOnlyAllowed() {
    writeEvents += AdminWriteOnlyAllowed
    logWriteResult(true)
  }

  /**
   * The denial is logged with the read events and sets the read result to false.
   */
  override def logAdminWriteOnlyReadDenied() {
    readEvents += AdminWriteOnlyReadDenied
    logReadResult(false)
  }
}
