package com.firebase.core.persistence

import com.firebase.core.metadata.{ ByLabel, NamespaceCompareAndSwapOptions, NamespaceCreationOptions, NamespaceMetadata, NamespaceMetadataDefaults, NamespaceUpdateOptions, RulesetId, RulesetSource }
import com.firebase.util.time.UnixMilliseconds

import scala.util.Try

/**
 * The message lowercases the namespace, but the ns field keeps the caller's original casing.
 */
case class NamespaceAlreadyExistsException(ns: String) extends Exception(s"tried to create namespace '${ns.toLowerCase}' but it already exists.")
case class SetRulesetLabelsResponse(version: UnixMilliseconds, rulesets: ByLabel[RulesetSource])

/**
  * Reads/writes namespace metadata to a durable storage backend.
  */
trait MetadataPersistenceLayer {

  def quotaPersistence: QuotaPersistenceLayer

  def defaults: NamespaceMetadataDefaults

  /**
    * Create the metadata of a new namespace.
    *
    * @param namespace The namespace to create
    * @param options   The creation options
    * @return The metadata just persisted
    */
  def createMetadata(namespace: String, options: NamespaceCreationOptions): Try[NamespaceMetadata]

  /**
    * Get the NamespaceMetadata for a namespace from persistence.
    *
    * @param namespace The namespace to check
    * @return The namespace metadata for the namespace
    */
  def readMetadata(namespace: String): Try[Option[NamespaceMetadata]]

  /**
    * Update the metadata of a namespace.
    *
    * @param namespace The namespace to change
    * @param options   What changes to make
    * @return The new version timestamp
    */
  def updateMetadata(namespace: String, options: NamespaceUpdateOptions): Try[UnixMilliseconds]

  /**
    * Atomically compare `options.oldValues` to the underlying metadata, and if equal, update to `options.newValues`.
    *
    * @param namespace The namespace to update
    * @param options   What the current metadata is _expected_ to be, and what it should be if it matches.
    * @return The new version timestamp
    */
  def compareAndSwapMetadata(namespace: String, options: NamespaceCompareAndSwapOptions): Try[UnixMilliseconds]

  /**
    * Create a new ruleset in the datastore.
    *
    * @param namespace The namespace to create the ruleset under.
    * @param source    The serialized rules to create a new ruleset for
    * @return The new revisionId of the ruleset
    */
  def createRuleset(namespace: String, source: RulesetSource): Try[RulesetId]

  /**
    * Update the ruleset labels to point at new revisions.
    *
    * @param namespace namespace to update
    * @param labels the label to rulesetId mapping updates
    * @return a SetRulesetLabelsResponse describing how the ruleset labels were applied
    */
  def setRulesetLabels(namespace: String,
                       labels: ByLabel[RulesetId]): Try[SetRulesetLabelsResponse]

}
