package com.firebase.core.metadata

import scala.util.Try

/**
 * Represents a failure to write metadata.  Contains enough information to retry the operation which
 * failed so that it may be retried at a later time.
 *
 * @param options Options field containing the previous NamespaceOptions
 * @param newState The desired new state used to compute the metadata options to write
 * @param writer A thunk which may be called to retry the write operation
 */
case class MetadataFailed(
  options: NamespaceUpdateOptions,
  newState: NamespaceState,
  writer: (String, NamespaceUpdateOptions) => Try[Unit]
) extends NamespaceState {
  /**
   * Case-class equality compares writer by reference, so two failures built with separate lambdas
   * are never equal.
   */
  val name = "metadata_write_failed"
}
