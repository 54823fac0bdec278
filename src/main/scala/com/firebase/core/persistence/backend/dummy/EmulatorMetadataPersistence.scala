package com.firebase.core.persistence.backend.dummy

import com.firebase.core.metadata._
import com.firebase.core.persistence.QuotaPersistenceLayer
import com.firebase.util.time.UnixMilliseconds
import com.firebase.util.triggers.TriggerDefinition

import scala.util.Try

final class EmulatorMetadataPersistence (quotaPersistence: QuotaPersistenceLayer,
                                         defaults: NamespaceMetadataDefaults)
  extends DummyMetadataPersistence(quotaPersistence, defaults) {

  /**
   * The defaults for namespaces created from here on, including the triggers saved by
   * upsertTriggersInDefaults.
   */
  private var currentDefaults: NamespaceMetadataDefaults = defaults

  /**
   * Saves the trigger into the defaults, replacing any trigger of the same name. Only namespaces
   * created afterwards get it from here.
   */
  def upsertTriggersInDefaults(trigger: TriggerDefinition): Unit = synchronized {
    currentDefaults = currentDefaults.copy(triggers = TriggerDefinition.upsert(currentDefaults.triggers, trigger))
  }

  /**
   * Creates metadata with defaults on first access and leaves an existing entry unchanged. The
   * secrets are a newly generated one plus two fixed strings, one of them the namespace name.
   */
  private def createIfAbsent(namespace: String): NamespaceMetadata = {
    val now = System.currentTimeMillis()
    metadata.getOrElseUpdate(namespace, currentDefaults.newNamespaceMetadata(
      namespace,
      NamespaceCreationOptions(
        project = Some(Project(namespace, "123456789")),
        plan = Some(FreePlan),
        secrets = Set(NamespaceMetadata.newSecret(), namespace, "_secret")
      ),
      now)
    )
  }

  /**
   * Any namespace gets a default entry on its first read or update. Requests for different
   * namespaces arrive on different threads, so reads and updates take the lock.
   */
  override def readMetadata(namespace: String): Try[Option[NamespaceMetadata]] = synchronized {
    createIfAbsent(namespace)
    super.readMetadata(namespace)
  }

  override def updateMetadata(namespace: String, options: NamespaceUpdateOptions): Try[UnixMilliseconds] = synchronized {
    createIfAbsent(namespace)
    super.updateMetadata(namespace, options)
  }

}
