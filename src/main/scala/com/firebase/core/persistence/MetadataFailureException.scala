/*
 * Unchecked PersistenceException that passes its cause to RuntimeException.
 */
package com.firebase.core.persistence

case class MetadataFailureException(cause: Throwable) extends RuntimeException(cause) with PersistenceException
