/*
 * Unchecked PersistenceException that carries only a caller-supplied message.
 */
package com.firebase.core.persistence

case class GenericPersistenceException(message: String) extends RuntimeException(message) with PersistenceException
