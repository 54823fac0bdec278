/*
 * Label for stats that carry no label, with an empty JSON map and an empty prefix.
 */
package com.firebase.util.stats

case object NoLabel extends Label {
  def getType = LabelType.NoLabel

  override def toJsonMap = Map.empty

  override def statPrefix: String = ""
}
