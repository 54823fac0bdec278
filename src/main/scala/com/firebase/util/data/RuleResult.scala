/*
 * Records whether one permission was granted at a path given as segments.
 */
package com.firebase.util.data

case class RuleResult(path: List[String], permission: String, granted: Boolean)
