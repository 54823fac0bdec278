package com.firebase.core.metadata

import com.firebase.core.util.Hostname
import com.firebase.util.logging.Logging

/** Combines a namespace and the metadata needed to qualify it.
  **/
case class NamespaceId(namespace: String, uuid: String, project: Project) {
  /** @return A hostname for the namespace. */
  def hostname = new Hostname(namespace)

  /** @return A human-readable name for logs. */
  def logName: String = namespace

  /** @return A machine-parsable name for stats (don't change without care!). */
  def statsName: String = s"$namespace.$uuid.${project.number}"

  override def toString = logName
}

object NamespaceId extends Logging {
  /** The UUID used before a namespace is initialized. */
  val UuidZero = "00000000-0000-0000-0000-000000000000"

  /** The Project used before a namespace is initialized. */
  val ProjectZero = Project("", "0000000000000")

  /**
   * A missing uuid or project falls back to the zero values, so statsName always keeps three
   * leading parts.
   */
  def apply(metadata: NamespaceMetadata): NamespaceId = NamespaceId(
    metadata.namespace,
    VersionedProperty.unwrapVersion(metadata.uuid).getOrElse(UuidZero),
    VersionedProperty.unwrapVersion(metadata.project).getOrElse(ProjectZero))

  /** @return The stat name with its first three dot-separated parts removed. */
  def stripStatsPrefix(statName: String): String = {
    // For "ns.uuid.123.writes.count" this returns "writes.count"; with three or fewer parts it
    // returns an empty string.
    statName.split("\\.").drop(3).mkString(".")
  }
}
