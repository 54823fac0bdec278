package com.firebase.core.persistence.backend.metastore

import com.fasterxml.jackson.module.scala.JacksonModule

/**
 * Jackson module for metadata records. Metadata types are case classes, options and sets, which
 * the Scala module already handles, so this module adds no serializers of its own.
 */
object MetadataModule extends JacksonModule {
  override def getModuleName: String = "MetadataModule"
}
