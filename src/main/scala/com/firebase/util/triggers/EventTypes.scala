/*
 * Lists eight database event types, each in two spellings: an eventarc-style name with the
 * eventarc flag set to true, and a provider-path name with it set to false. The matching pairs
 * share one branch in EventType.matchChange.
 */
package com.firebase.util.triggers

import com.firebase.macros.Enumerator

object EventTypes extends Enumerator[EventType] {

  case object Write extends EventType("google.firebase.database.ref.v1.written", true)

  case object RefWrite extends EventType("providers/google.firebase.database/eventTypes/ref.write", false)

  case object Create extends EventType("google.firebase.database.ref.v1.created", true)

  case object RefCreate extends EventType("providers/google.firebase.database/eventTypes/ref.create", false)

  case object Delete extends EventType("google.firebase.database.ref.v1.deleted", true)

  case object RefDelete extends EventType("providers/google.firebase.database/eventTypes/ref.delete", false)

  case object Update extends EventType("google.firebase.database.ref.v1.updated", true)

  case object RefUpdate extends EventType("providers/google.firebase.database/eventTypes/ref.update", false)

  /**
   * EventType.parse builds its name map only from this set, so a type left out here can never be
   * parsed.
   */
  val all: Set[EventType] =
    IndexedSeq(RefDelete, Create, RefWrite, RefCreate, Delete, Update, RefUpdate, Write).toSet

}
