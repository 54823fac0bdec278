/*
 * Hash range with no post on either side, so it covers all keys.
 */
package com.firebase.util.data

case object EntireHashRange extends HashRange {
  override def leftPost: None.type = None

  override def rightPost: None.type = None
}
