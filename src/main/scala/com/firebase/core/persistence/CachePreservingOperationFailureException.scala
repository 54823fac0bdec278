/*
 * Wraps another PersistenceException as its cause field, and is itself one.
 */
package com.firebase.core.persistence

case class CachePreservingOperationFailureException(cause: PersistenceException) extends PersistenceException
