package com.firebase.util.data

import com.firebase.util.collections.path.Path

/**
 * A range of data we are getting a hash for
 */
trait HashRange {
  /**
   * None leaves that side open. EntireHashRange has None on both sides.
   */
  def leftPost: Option[Path]

  def rightPost: Option[Path]
}
