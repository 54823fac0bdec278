/*
 * The purge requirement that an Overwrite's debug output shows as false.
 */
package com.firebase.core.persistence

case object PurgeUnnecessary extends PurgeRequirement
