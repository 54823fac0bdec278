/*
 * Abstract mode exposing two flags: whether to enforce and whether to report stats.
 */
package com.firebase.core.metadata

trait AppcheckMode {
  def shouldEnforce: Boolean
  def reportStats: Boolean
}
