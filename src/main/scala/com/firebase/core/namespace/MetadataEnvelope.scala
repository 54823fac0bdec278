/*
 * Wraps one metadata message in a namespace envelope whose name prefix is "metadata".
 */
package com.firebase.core.namespace

case class MetadataEnvelope(message: MetadataMessage) extends NamespaceEnvelope {
  override def namePrefix = "metadata"
}
