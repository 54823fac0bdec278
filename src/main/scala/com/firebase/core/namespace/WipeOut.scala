package com.firebase.core.namespace

/**
  * We're going to completely wipe out this data... don't perform any
  * more actions on it.
  */
case object WipeOut
  extends LeaseExemptedSuperUserMessage
    with ShutdownNamespaceMessage {
  /**
   * One shared instance, both lease-exempted and a ShutdownNamespaceMessage.
   */
  override val name = "wipeout"
}
