/*
 * Permission constants, each pairing a permission name with a second string; only the data
 * permissions are public.
 */
package com.firebase.core.security

object Permissions {
  private val INST_GET = RTDBPermission("firebasedatabase.instances.get", "firebasedatabase_instances")
  private val INST_UPDATE = RTDBPermission("firebasedatabase.instances.update", "firebasedatabase_instances")
  val DATA_GET = RTDBPermission("firebasedatabase.data.get", "firebasedatabase_data")
  val DATA_UPDATE = RTDBPermission("firebasedatabase.data.update", "firebasedatabase_data")
}
