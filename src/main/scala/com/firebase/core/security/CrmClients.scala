/*
 * Holds three CrmClient roles; same shares one client across all.
 */
package com.firebase.core.security

case class CrmClients(data: CrmClient, legacy: CrmClient, internal: CrmClient)

object CrmClients {
  def same(crm: CrmClient): CrmClients = CrmClients(crm, crm, crm)
}
