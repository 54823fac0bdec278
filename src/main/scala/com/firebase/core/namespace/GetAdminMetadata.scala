/*
 * Singleton admin message whose name is the string "get_admin_metadata".
 */
package com.firebase.core.namespace

case object GetAdminMetadata extends AdminMessage
{
  override val name: String = "get_admin_metadata"
}
