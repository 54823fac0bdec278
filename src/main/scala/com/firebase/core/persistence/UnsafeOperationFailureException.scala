/*
 * Pairs a persistence failure with a no-argument recoverHandler callback stored alongside it.
 */
package com.firebase.core.persistence

case class UnsafeOperationFailureException(cause: PersistenceException, recoverHandler: () => Unit) extends PersistenceException
