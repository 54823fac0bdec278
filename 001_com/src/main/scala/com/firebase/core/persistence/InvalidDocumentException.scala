/*
 * Unchecked PersistenceException that carries only a message about a document.
 */
package com.firebase.core.persistence

case class InvalidDocumentException(message: String) extends RuntimeException(message) with PersistenceException
