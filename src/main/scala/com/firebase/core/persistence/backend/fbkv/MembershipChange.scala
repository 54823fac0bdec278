package com.firebase.core.persistence.backend.fbkv

/**
 * The replicas of a namespace, each with its state.
 */
case class MembershipSet(replicas: Map[FbkvNode, ReplicaState])

/**
 * Moves a namespace from the `expected` replica set to `updated`.
 */
case class MembershipChange(expected: MembershipSet, updated: MembershipSet)

case class MembershipChangeError(reason: String)

object MembershipChangeErrors {
  val WrongPersistenceLayer = MembershipChangeError("not replicated fbkv persistence")
}
