/*
 * Lock-guarded buffer of trigger audit events. log renders each event to JSON, writes that to the
 * info log and keeps the event. drain hands back the kept events and empties the buffer. The
 * companion builds events from a function payload, tagging each with a stage label.
 */
package com.firebase.core.stats

import com.firebase.util.collections.FbCompositeSeq
import com.firebase.util.encoding.json.JSONEncoder
import com.firebase.util.logging.EventAuditLogging
import com.firebase.util.misc.FeatureFlags
import com.firebase.util.triggers.FunctionPayload

import scala.util.{ Failure, Success }

class EventAuditLog extends EventAuditLogging {

  private val events = FbCompositeSeq.newBuilder[Event]

  implicit val encoder: JSONEncoder = JSONEncoder()

  def log(event: Event): Unit = {
    this.synchronized {
      // When the flag is off, the event is neither logged nor buffered.
      if (FeatureFlags.TriggersEventLog.value) {
        encoder.render(event) match {
          case f: Failure[_] =>
            error(s"Failed to parse $event", f.exception)
          case Success(s) =>
            info(s)
        }
        // Buffered even when JSON rendering failed.
        events += event
      }
    }
  }

  def drain(): Seq[Event] = {
    this.synchronized {
      // Reading and clearing under one lock means no concurrent log call can slip an event in
      // between them and have it lost.
      val result = events.result()
      events.clear()
      result
    }
  }
}

object EventAuditLog {

  private def event(functionPayload: FunctionPayload, stage: String): Event = {
    Event(functionPayload.sharedPayload.eventId, functionPayload.namespace, functionPayload.projectNumber,
      functionPayload.sharedPayload.eventType.name, functionPayload.topicName, functionPayload.sharedPayload.resource,
      functionPayload.sharedPayload.timestamp, stage)
  }

  def raised(payload: FunctionPayload): Event = {
    event(payload, "TRIGGERED")
  }

  def attempted(payload: FunctionPayload): Event = {
    event(payload, "EMIT_ATTEMPT")
  }

  def successful(payload: FunctionPayload): Event = {
    event(payload, "EMIT_SUCCESS")
  }

  def failed(payload: FunctionPayload): Event = {
    event(payload, "EMIT_FAILURE")
  }
}
