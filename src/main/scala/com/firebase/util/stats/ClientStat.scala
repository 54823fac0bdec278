/*
 * A Label for a named client stat; name "x" maps to one JSON entry and prefix "client.x.".
 */
package com.firebase.util.stats

case class ClientStat(name: String) extends Label {
  override def getType: LabelType.ClientStat.type  = LabelType.ClientStat
  override def toJsonMap: Map[String, String]      = Map((getType.name, name))
  override def statPrefix: String                  = s"client.${name}."
}
