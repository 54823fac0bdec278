/*
 * Per-write settings: an optional size limit and a flag that disables triggers.
 */
package com.firebase.core.namespace

import com.firebase.core.metadata.WriteSizeLimit

case class WriteOptions(
  maybeWriteSizeLimit: Option[WriteSizeLimit],
  disableTriggers: Boolean)
