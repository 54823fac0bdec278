package com.firebase.core.security

/**
 * Builds a CrmClient whose permission checks follow the given strategy.
 */
trait CrmClientFactory {
  def create(strategy: CheckStrategy): CrmClient
}
