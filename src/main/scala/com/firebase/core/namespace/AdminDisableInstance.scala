/*
 * Singleton admin message whose name is the string "admin_disable".
 */
package com.firebase.core.namespace

case object AdminDisableInstance extends AdminMessage {
  override val name: String = "admin_disable"
}
