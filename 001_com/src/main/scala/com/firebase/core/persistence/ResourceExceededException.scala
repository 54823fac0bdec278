/*
 * Memberless trait refining PersistenceException, so a match on either type catches its
 * implementers.
 */
package com.firebase.core.persistence

trait ResourceExceededException extends PersistenceException
