/*
 * Result builder fed one path, as a segment list, per call.
 */
package com.firebase.core.persistence.data

trait PathResultBuilder[+To] extends PersistenceResultBuilder[To] {
  def +=(path: List[String]): PathResultBuilder.this.type
}
