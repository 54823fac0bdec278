/*
 * Common supertype for persistence failures; all are unchecked RuntimeExceptions.
 */
package com.firebase.core.persistence

trait PersistenceException extends RuntimeException
