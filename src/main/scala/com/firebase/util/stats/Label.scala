/*
 * Contract for a stat label: its kind, its JSON fields and its stat-name prefix.
 */
package com.firebase.util.stats

trait Label {
    def getType: LabelType
    def toJsonMap: Map[String, String]
    def statPrefix: String
}
