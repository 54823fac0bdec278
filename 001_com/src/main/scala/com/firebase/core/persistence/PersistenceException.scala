/*
 * Marker trait with no members, mixed into persistence-layer exception types.
 */
package com.firebase.core.persistence

trait PersistenceException
