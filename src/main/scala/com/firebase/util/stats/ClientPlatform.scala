/*
 * A Label naming a client platform, serialized as one entry under its type name; platform "ios"
 * gives stat prefix "client_type.ios.".
 */
package com.firebase.util.stats

case class ClientPlatform(platform: String) extends Label {
  override def getType: LabelType.ClientPlatform.type  = LabelType.ClientPlatform
  override def toJsonMap: Map[String, String]          = Map((getType.name, platform))
  override def statPrefix: String                      = s"client_type.${platform}."
}
