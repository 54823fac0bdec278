package com.firebase.core.metadata

/** Possible values for the Wipeout State.
  *
  * @param name -- Machine name
  */
sealed abstract class WipeoutState(val name: String)

object WipeoutState {
  case object Active extends WipeoutState("active")
  case object Hidden extends WipeoutState("hidden")
  /**
   * The machine name "purging" differs from the object name, so match on name.
   */
  case object Purge extends WipeoutState("purging")
}
