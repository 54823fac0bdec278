/*
 * Immutable host inventory read by Jackson with snake_case keys, such as vipServers from
 * vip_servers; each Set drops duplicate hostnames.
 */
package com.firebase.core.persistence

import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.firebase.core.util.Hostname

@JsonNaming(classOf[PropertyNamingStrategy.SnakeCaseStrategy])
case class ServicesConfig (
  allServers: Set[Hostname],
  tarpitServers: Set[Hostname],
  vipServers: Set[Hostname],
  nssNginxes: Set[Hostname],
  buildBucket: String
)
