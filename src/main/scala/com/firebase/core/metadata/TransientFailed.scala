package com.firebase.core.metadata

/**
 * A state representing a transient failure which should be reattempted later.
 */
case object TransientFailed extends NamespaceState {
  /**
   * This is named plainly "failed", which differs from MetadataFailed's "metadata_write_failed".
   */
  val name = "failed"
}
