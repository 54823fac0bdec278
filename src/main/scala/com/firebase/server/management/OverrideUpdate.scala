/*
 * Converts between an override change, given as optional new and previous host names for a
 * namespace, and a NamespaceOwnershipTransition. Going to a transition can fail with a REST error,
 * while going from one always succeeds.
 */
package com.firebase.server.management

import com.firebase.core.namespace._
import com.firebase.core.util.Hostname
import com.firebase.server.rest.RestError
import com.firebase.util.result.{OptionConversion, Result}

case class OverrideUpdate(namespace: String, newOverride: Option[String], previousOverride: Option[String]) {
  def toOwnershipTransition: Result[RestError, NamespaceOwnershipTransition] = {
    // OptionConversion turns a None from the transition factory into the BadRequest error below.
    OptionConversion(NamespaceOwnershipTransition(namespace, previousOverride.map(new Hostname(_)), newOverride.map(new Hostname(_))))
      .orError(RestError.BadRequest.withMessage("Cannot transition a namespace from no override to no override"))
  }
}

object OverrideUpdate {
  def apply(transition: NamespaceOwnershipTransition): OverrideUpdate = {
    // Add has no previous host and Remove has no new one, while Replace fills in both.
    transition match {
      case AddHostOverride(ns, target) => new OverrideUpdate(ns, Some(target.name), None)
      case ReplaceHostOverride(ns, previous, target) => new OverrideUpdate(ns, Some(target.name), Some(previous.name))
      case RemoveHostOverride(ns, previous) => new OverrideUpdate(ns, None, Some(previous.name))
    }
  }
}
