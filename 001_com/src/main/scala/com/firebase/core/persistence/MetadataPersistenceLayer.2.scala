package com.firebase.core.persistence

import com.firebase.core.metadata.{ByLabel, NamespaceMetadata, NamespaceUpdateOptions}

import scala.util.Try

/**
  * Reads/writes namespace metadata to a durable storage backend.
  */
trait MetadataPersistenceLayer {

  /**
    * Get the NamespaceMetadata for a namespace from persistence.
    *
    * @param namespace The namespace to check
    * @return The namespace metadata for the namespace
    */
  def readMetadata(namespace: String): Try[Option[NamespaceMetadata]]

  /**
    * Atomically compare `expected` to the underlying metadata, and if equal, update to `updated`.
    *
    * @param namespace The namespace to update
    * @param expected  What the current metadata is _expected_ to be.
    * @param updated   What the metadata should be if the underlying metadata matches `expected.`
    * @return Whether the swap succeeded.
    */
  def compareAndSwapMetadata(
      namespace: String,
      expected: NamespaceUpdateOptions,
      updated: NamespaceUpdateOptions): Try[Boolean]

  /**
    * Create a new ruleset in the datastore.
    *
    * @param namespace      The namespace to create the ruleset under.
    * @param serializedRule The serialized rules to create a new ruleset for
    * @return The new revisionId of the ruleset
    */
  def createRuleset(namespace: String, serializedRule: String): Try[String]

  /**
    * Update the ruleset labels to point at new revisions.
    *
    * @param namespace namespace to update
    * @param labels the label to rulesetId mapping updates
    * @return a SetRulesetLabelsResponse describing how the ruleset labels were applied
    */
  def setRulesetLabels(namespace: String,
                       labels: ByLabel[String]): Try[SetRulesetLabelsResponse]

}
