/*
 * Parses trigger event names into EventType values and decides whether a data change should fire a
 * trigger of a given type. The lookup map is built once from EventTypes.all. An unknown name is
 * logged and yields the invalid-event error.
 */
package com.firebase.util.triggers

import com.firebase.util.logging.Logging
import com.firebase.util.result._

object EventType extends Logging {

  private val nameToEventTypeMap: Map[String, EventType] = {
    var m = Map.empty[String, EventType]
    def register(eventType: EventType): Unit = {
      m += (eventType.name -> eventType)
    }
    for (eventType <- EventTypes.all) {
      register(eventType)
    }
    m
  }

  def parse(string: String): Result[String, EventType] = {
    nameToEventTypeMap.get(string) match {
      case Some(eventType) => Value(eventType)
      case None =>
        error(s"Unrecognised strict event name: $string")
        Error(TriggerDefinition.ERROR_INVALID_EVENT)
    }
  }

}

abstract class EventType(val name: String, val eventarc: Boolean) {

  import EventTypes._

  override def toString: String = name

  // Returns whether an event of this type should cause a trigger to fire.
  def matchChange(/* lazy */ wasEmpty: => Boolean,
                  toDelete: Boolean,
                  couldBeCascadedDelete: Boolean = false): Boolean =
    // This match needs a case for every type in EventTypes; a type without one throws MatchError.
    this match {
      // wasEmpty is by-name, so it is read only when needed. Write reads it only for deletes, and
      // a delete of already-empty data does not fire.
      case Write | RefWrite => !toDelete || !wasEmpty
      // couldBeCascadedDelete lets Delete fire with toDelete false, provided data existed before.
      case Delete | RefDelete => (couldBeCascadedDelete || toDelete) && !wasEmpty
      // Create fires only when data appears where none was, for example with wasEmpty true and
      // toDelete false.
      case Create | RefCreate => !toDelete && wasEmpty
      case Update | RefUpdate => !toDelete && !wasEmpty
    }

  // "eventarc" for eventarc event types, "triggers" otherwise
  def statsName: String = if (eventarc) "eventarc" else "triggers"
}
