/*
 * Caller choices for a new namespace. An omitted uuid calls NamespaceMetadata.newUUID on each
 * construction, and an unset backend, plan or region is filled in by newNamespaceMetadata.
 */
package com.firebase.core.metadata

case class NamespaceCreationOptions(persistenceBackend: Option[String] = None,
                                    project: Option[Project],
                                    region: Option[String] = None,
                                    plan: Option[Plan],
                                    secrets: Set[String],
                                    uuid: Option[String] = Some(
                                      NamespaceMetadata.newUUID()))
