/*
 * Singleton admin message whose name is the string "admin_enable".
 */
package com.firebase.core.namespace

case object AdminEnableInstance extends AdminMessage {
  override val name: String = "admin_enable"
}
