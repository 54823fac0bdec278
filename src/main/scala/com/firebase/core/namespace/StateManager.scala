package com.firebase.core.namespace

import com.firebase.core.metadata.{MetadataFailed, NamespaceId, NamespaceState, TransientFailed}
import com.firebase.util.logging.{ErrorCondition, Logging}

/**
 * Holds the current state of one namespace. While that state is a failure, the namespace is listed
 * in the server's error condition.
 */
private[namespace] class StateManager(ns: NamespaceId,
                                      initialState: NamespaceState,
                                      errorCondition: ErrorCondition) extends Logging {

  private[this] val failedToken = NamespaceFailedToken(ns.namespace)

  private[this] var current: NamespaceState = initialState

  def state: NamespaceState = current

  def state_=(newState: NamespaceState): Unit = {
    info(s"Namespace $ns state $current to $newState")
    current = newState
    newState match {
      case TransientFailed | _: MetadataFailed => errorCondition.add(failedToken, s"namespace $ns is in state ${newState.name}")
      case _ => errorCondition.clearError(failedToken)
    }
  }
}
