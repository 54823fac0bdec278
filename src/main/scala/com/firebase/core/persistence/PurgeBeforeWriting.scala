/*
 * The purge requirement that an Overwrite's debug output shows as true.
 */
package com.firebase.core.persistence

case object PurgeBeforeWriting extends PurgeRequirement
