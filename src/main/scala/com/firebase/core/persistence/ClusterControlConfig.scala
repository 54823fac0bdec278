/*
 * Immutable settings record bound by Jackson with snake_case naming, so a field such as
 * maxUnhealthyVip maps to the key max_unhealthy_vip.
 */
package com.firebase.core.persistence

import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

import scala.concurrent.duration.Duration

@JsonNaming(classOf[PropertyNamingStrategy.SnakeCaseStrategy])
case class ClusterControlConfig (
  enabled: Boolean,
  dryRunMode: Boolean,
  markHealthy: Boolean,
  maxActions: Int,
  maxActionsWindow: Duration,
  maxUnhealthyServers: Int,
  maxUnhealthyInRotation: Int,
  maxUnhealthyTarpit: Int,
  maxUnhealthyVip: Int
)
