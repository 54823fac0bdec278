/*
 * Marker for persistence failures caused by exceeding a limit, like cache size.
 */
package com.firebase.core.persistence

trait ResourceExceededException extends PersistenceException
