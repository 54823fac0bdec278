/*
 * A persistence failure raised for an invalid document, carrying a message.
 */
package com.firebase.core.persistence

case class InvalidDocumentException(message: String) extends RuntimeException(message) with PersistenceException
