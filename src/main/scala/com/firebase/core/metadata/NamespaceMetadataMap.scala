package com.firebase.core.metadata

// Wrapper for a Map[String, Any] of namespace metadata
case class NamespaceMetadataMap(map: Map[String, Any])
