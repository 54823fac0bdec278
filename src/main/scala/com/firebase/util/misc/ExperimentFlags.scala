package com.firebase.util.misc

/**
 * Flags for experiments, changed at runtime by name through the management endpoint. A flag
 * object must be listed in all to be found by lookup and reported by summary.
 */
object ExperimentFlags {

  private val all: Seq[FeatureFlag[_]] = IndexedSeq()

  def lookup(name: String): Option[FeatureFlag[_]] = all.find(_.name == name)

  def summary: Map[String, Any] = all.map { f => f.name -> f.value }.toMap
}
