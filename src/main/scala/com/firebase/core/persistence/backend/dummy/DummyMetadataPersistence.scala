package com.firebase.core.persistence.backend.dummy

import java.time.Clock

import com.firebase.core.metadata._
import com.firebase.core.persistence.{MetadataPersistenceLayer, NamespaceAlreadyExistsException, QuotaPersistenceLayer, SetRulesetLabelsResponse}
import com.firebase.core.util.Date
import com.firebase.util.time.UnixMilliseconds

import scala.collection.mutable
import scala.util.{Failure, Success, Try}

/**
 * Keeps all namespace metadata and rulesets in in-process maps, so stored state lasts only as long
 * as this instance.
 */
class DummyMetadataPersistence(override val quotaPersistence: QuotaPersistenceLayer,
                               override val defaults:         NamespaceMetadataDefaults,
                               clock: Clock = Clock.systemUTC()) extends MetadataPersistenceLayer {
  protected final val metadata = mutable.Map[String, NamespaceMetadata]()
  protected final val rulesets = mutable.Map[String, DummyRulesets]()

  /**
    * Create an object to track metadata stored in Metadata Persistence
    *
    * @param namespace The namespace to start tracking
    * @return the default metadata we just persisted
    */
  override def createMetadata(namespace: String, options: NamespaceCreationOptions): Try[NamespaceMetadata] = synchronized {
    metadata.get(namespace) match {
      // A repeated create fails and leaves the stored metadata untouched.
      case Some(_) => Failure(NamespaceAlreadyExistsException(namespace))
      case None =>
        val md = defaults.newNamespaceMetadata(namespace, options, clock.millis())
        metadata(namespace) = md
        Success(md)
    }
  }

  /**
    * Read metadata for a namespace.
    *
    * @param namespace the namespace to read
    * @return None iff the namespace doesn't exist
    */
  override def readMetadata(namespace: String): Try[Option[NamespaceMetadata]] = {
    // Quota is kept apart from the stored metadata and attached on every read for the current
    // month from Date.pstMonth(). It is looked up even when the namespace does not exist.
    val quota = quotaPersistence.readQuota(namespace, Date.pstMonth())
    Success(metadata.get(namespace).map(_.withQuota(quota)))
  }

  /**
    * Update metadata for a namespace
    *
    * @param namespace The namespace to change
    * @param options   What changes to make
    * @return The new version timestamp
    */
  override def updateMetadata(namespace: String, options: NamespaceUpdateOptions): Try[UnixMilliseconds] = {
    metadata.get(namespace) match {
      case None     => Failure(new IllegalArgumentException(s"namespace $namespace not found"))
      case Some(md) =>
        // The version is the injected clock's millis, so a fixed Clock gives successive updates
        // the same version.
        val newVersion = clock.millis()
        metadata(namespace) = md.updatedCopy(options, newVersion)
        Success(newVersion)
    }
  }

  /**
    * Compare and swap metadata for a namespace. The update will only be performed if the current
    * values match the old values specified in {@code options.oldValues}.
    *
    * @param namespace The namespace to change
    * @param options   The old values to compare against and the new values to swap in
    * @return The new version timestamp
    */
  override def compareAndSwapMetadata(namespace: String, options: NamespaceCompareAndSwapOptions): Try[UnixMilliseconds] = synchronized {
    metadata.get(namespace) match {
      case None     => Failure(new IllegalArgumentException(s"namespace $namespace not found"))
      case Some(md) =>
        val newVersion = clock.millis()

        // The stored entry is replaced only when its current values match the old values. On a
        // mismatch nothing is written.
        if (!md.equalsUpdateOptions(options.oldValues)) {
          Failure(new Exception(s"compareAndSwapMetadata mismatch: expected $md, got ${options.oldValues}"))
        } else {
          metadata(namespace) = md.updatedCopy(options.newValues, newVersion)
          Success(newVersion)
        }
    }
  }

  /**
    * Create a new immutable ruleset
    *
    * @param namespace The namespace to affect
    * @param source    The source of the new ruleset
    * @return The ID of the new ruleset
    */
  override def createRuleset(namespace: String, source: RulesetSource): Try[RulesetId] = synchronized {
    // A namespace's ruleset store is created on first use, whether or not metadata was ever
    // created for that namespace.
    val rulesetId = rulesets.getOrElseUpdate(namespace, new DummyRulesets()).createRuleset(source)
    Success(rulesetId)
  }

  /**
    * Adjust the labels pointing at rulesets
    *
    * @param namespace The namespace to affect
    * @param labels    The label changes to make
    */
  override def setRulesetLabels(namespace: String, labels: ByLabel[RulesetId]): Try[SetRulesetLabelsResponse] = synchronized {
    // The response timestamp is read inside map, so it is taken only when setLabels succeeds.
    rulesets.getOrElseUpdate(namespace, new DummyRulesets()).setLabels(labels)
      .map(SetRulesetLabelsResponse(clock.millis(), _))
  }

}
