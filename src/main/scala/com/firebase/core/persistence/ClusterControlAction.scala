/*
 * Immutable record pairing an ActionType with its targets, prior version and timestamp.
 */
package com.firebase.core.persistence

import java.time.Instant

case class ClusterControlAction(actionType: ActionType, targets: Seq[String], priorVersion: Int, timestamp: Instant)
