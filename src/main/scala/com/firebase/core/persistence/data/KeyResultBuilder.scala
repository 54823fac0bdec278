/*
 * Result builder fed key names one string at a time.
 */
package com.firebase.core.persistence.data

trait KeyResultBuilder[+To] extends PersistenceResultBuilder[To] {
  def +=(key: String): KeyResultBuilder.this.type
}
