package com.firebase.core.persistence

import com.firebase.core.util.Hostname

import scala.collection.immutable.SortedMap

object OwnershipOverride {
  /**
    * Convert an iterable of OwnershipOverride instance to a map from namespace to owner representing those overrides.
    *
    * @param overrides The overrides to turn into a map
    * @return A map from namespace to owner
    */
  def toMap(overrides: Iterable[OwnershipOverride]): SortedMap[String, Hostname] = {
    // Sorted by namespace string, so iteration order stays stable whatever order the overrides
    // arrive in.
    val builder = SortedMap.newBuilder[String, Hostname]
    // If a namespace appears more than once, the later override replaces the earlier one, so input
    // order decides the owner. Empty input gives an empty map.
    overrides.foreach { case OwnershipOverride(ns, owner) =>
      builder += ns -> owner
    }
    builder.result()
  }

  /**
    * Create a set of OwnershipOverride instances from a map of namespaces to owners.
    *
    * @param overrides Map of namespaces to owners
    * @return Set of OwnershipOverride instances representing the given map.
    */
  def fromMap(overrides: Map[String, Hostname]): Set[OwnershipOverride] =
    // Map keys are unique, so the set has exactly one override per namespace.
    overrides.map({ case (ns, owner) => OwnershipOverride(ns, owner) }).toSet
}

case class OwnershipOverride(namespace: String, owner: Hostname)
