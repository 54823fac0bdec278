/*
 * Wraps the cause of a backend failure. isPreempted returns true for missing or wiped-out
 * namespaces, stale cluster versions and Fatal FbkvExceptions, and false for anything else.
 */
package com.firebase.core.persistence

import com.firebase.core.persistence.backend.fbkv.FbkvException.Fatal
import com.firebase.core.persistence.backend.fbkv._
import com.firebase.core.persistence.backend.metastore.MetastoreMetadataClient

case class FbkvFailureException(cause: Throwable) extends RuntimeException with PersistenceException {
  def isPreempted: Boolean = cause match {
    case NonExistentNamespace                             => true
    case MetastoreMetadataClient.NamespaceAlreadyWipedOut => true
    case _: StaleClusterVersion                           => true
    // Specific cases must come before this general FbkvException case, which falls back to
    // checking failureType.
    case e: FbkvException                                 => e.failureType == Fatal
    case _                                                => false
  }
}
