/*
 * A Label holding an application id, serialized as one entry keyed by the label type's name.
 */
package com.firebase.util.stats

case class AppId(appId: String) extends Label {
  override def getType: LabelType.AppId.type  = LabelType.AppId
  override def toJsonMap: Map[String, String] = Map((getType.name, appId))
  override def statPrefix                     = ???
}
