/*
 * Carries what a publish needs for one namespace: its name, an optional project and optional
 * namespace statistics.
 */
package com.firebase.core.triggers

import com.firebase.core.metadata.{NamespaceMetadata, Project}
import com.firebase.core.stats.NamespaceStats

case class PublishMetadata(namespace: String, project: Option[Project], nsStats: Option[NamespaceStats])

object PublishMetadata {
  def apply(namespaceMetadata: NamespaceMetadata, nsStats: Option[NamespaceStats]): PublishMetadata = {
    // Builds it from NamespaceMetadata by reading the namespace name and the current value of its
    // project field.
    PublishMetadata(namespaceMetadata.namespace, namespaceMetadata.project.value, nsStats)
  }
}
