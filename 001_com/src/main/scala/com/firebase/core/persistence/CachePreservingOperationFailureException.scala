/*
 * Unchecked PersistenceException that keeps another PersistenceException in its cause field.
 */
package com.firebase.core.persistence

case class CachePreservingOperationFailureException(cause: PersistenceException) extends RuntimeException with PersistenceException
