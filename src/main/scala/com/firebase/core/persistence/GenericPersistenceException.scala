/*
 * A persistence failure carrying only a message, with no cause attached.
 */
package com.firebase.core.persistence

case class GenericPersistenceException(message: String) extends RuntimeException(message) with PersistenceException
