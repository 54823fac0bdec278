/*
 * Tells an Overwrite whether stored data is purged before its documents are written.
 */
package com.firebase.core.persistence

trait PurgeRequirement
