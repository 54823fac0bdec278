/*
 * Pairs a Label with a name to identify one statistic.
 */
package com.firebase.util.stats

case class Stat(label: Label, name: String)
