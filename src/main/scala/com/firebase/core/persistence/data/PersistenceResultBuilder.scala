/*
 * Base for result builders: clearable, with result() yielding the accumulated covariant To.
 */
package com.firebase.core.persistence.data

import scala.collection.generic.Clearable

trait PersistenceResultBuilder[+To] extends Clearable {
  def result(): To
}
