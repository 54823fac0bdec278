package com.firebase.core.persistence.backend.fbkv

object FbkvConstants {
  /** Replicas per namespace. */
  val nreplicas = 3
}
