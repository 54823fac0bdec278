/*
 * Read-only source of routing config, with the outcome wrapped in Try.
 */
package com.firebase.core.persistence

import scala.util.Try

trait RoutingReader {
  def read(): Try[IRoutingConfig]
}
