/*
 * Exception whose message defaults to null when constructed without arguments.
 */
package com.firebase.core.persistence.data

case class InvalidDocumentLayoutException(msg: String = null) extends Exception(msg)
