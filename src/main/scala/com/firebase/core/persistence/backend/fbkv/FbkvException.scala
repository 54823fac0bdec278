/*
 * Runtime exceptions for the fbkv backend: one that carries a sealed FailureType whose only case
 * is Fatal, a singleton for a missing namespace, and one for a stale cluster version.
 */
package com.firebase.core.persistence.backend.fbkv

class FbkvException(message: String, val failureType: FbkvException.FailureType) extends RuntimeException(message)

object FbkvException {
  sealed trait FailureType
  case object Fatal extends FailureType
}

case object NonExistentNamespace extends RuntimeException("namespace does not exist in fbkv")

class StaleClusterVersion(message: String) extends RuntimeException(message)
