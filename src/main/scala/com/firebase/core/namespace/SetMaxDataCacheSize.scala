/*
 * Message carrying an optional data cache cap; the Long apply turns zero or negative values into
 * None, so 0 gives None and 512 gives Some(512).
 */
package com.firebase.core.namespace

case class SetMaxDataCacheSize(newMax: Option[Long]) extends SuperUserMessage {
  override val name = "set_max_data_cache_size"
}

object SetMaxDataCacheSize {
  def apply(newMax: Long): SetMaxDataCacheSize = {
    val maybeMax =
      if (newMax <= 0) None
      else             Some(newMax)
    SetMaxDataCacheSize(maybeMax)
  }
}
