/*
 * Holds an event's identifiers and stage, stamped with the wall-clock millisecond of its
 * construction.
 */
package com.firebase.core.stats

case class Event(eventId: String, namespace: String, projectNumber: String,
                 eventType: String, flowName: String, resource: String,
                 evaluationTimestamp: String, stage: String) {
  val timestamp = System.currentTimeMillis()
}
