package com.firebase.core.persistence.backend.dummy

import com.firebase.core.metadata._
import com.firebase.core.persistence.QuotaPersistenceLayer
import com.firebase.util.time.UnixMilliseconds

import scala.util.Try

final class EmulatorMetadataPersistence (quotaPersistence: QuotaPersistenceLayer,
                                         defaults: NamespaceMetadataDefaults)
  extends DummyMetadataPersistence(quotaPersistence, defaults) {

  /**
   * Creates metadata with defaults on first access and leaves an existing entry unchanged. The
   * secrets are a newly generated one plus two fixed strings, one of them the namespace name.
   */
  private def createIfAbsent(namespace: String): NamespaceMetadata = {
    val now = System.currentTimeMillis()
    metadata.getOrElseUpdate(namespace, super.defaults.newNamespaceMetadata(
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
   * Any namespace gets a default entry on its first read or update.
   */
  override def readMetadata(namespace: String): Try[Option[NamespaceMetadata]] = {
    createIfAbsent(namespace)
    super.readMetadata(namespace)
  }

  override def updateMetadata(namespace: String, options: NamespaceUpdateOptions): Try[UnixMilliseconds] = {
    createIfAbsent(namespace)
    super.updateMetadata(namespace, options)
  }

}
