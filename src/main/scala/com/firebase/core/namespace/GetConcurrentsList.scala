/*
 * Singleton admin message whose name is the string "list_concurrents".
 */
package com.firebase.core.namespace

case object GetConcurrentsList extends AdminMessage {
  override val name = "list_concurrents"
}
