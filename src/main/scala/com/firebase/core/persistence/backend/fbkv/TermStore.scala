package com.firebase.core.persistence.backend.fbkv

import scala.concurrent.Future

/**
 * Keeps the current TermInfo of each namespace.
 */
trait TermStore {
  def readTerm(ns: String): Future[TermInfo]

  /** Replaces the term only if the stored one equals `expectedTermInfo`. */
  def swapTerm(ns: String, expectedTermInfo: TermInfo, newTermInfo: TermInfo): Future[Unit]

  def initTerm(ns: String): Future[TermInfo]
}

case object UninitializedTermInfo extends RuntimeException("term info has not been initialized")
