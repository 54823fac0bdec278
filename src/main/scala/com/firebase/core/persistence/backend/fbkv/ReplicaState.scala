package com.firebase.core.persistence.backend.fbkv

/**
 * The part a replica plays in its namespace's term.
 */
sealed trait ReplicaState

object ReplicaState {
  case object Voting extends ReplicaState
}
