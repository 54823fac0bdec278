/*
 * String keys for metadata. Only EXISTS and OWNER are visible elsewhere in the package, and the
 * rest stay private to the object.
 */
package com.firebase.core.metadata

object MetadataConstants {

  private val CREATED = "created"

  private[metadata] val EXISTS = "exists"

  private[metadata] val OWNER = "owner"

  private val START_TRANSIENT_PAUSE = "startTransientPause"

  private val STOP_TRANSIENT_PAUSE = "stopTransientPause"

  private val MIGRATE_REGION = "migrateRegion"
}
