/*
 * Carries the messages logged since the previous flush, tagged with namespace metadata and a
 * checkpoint.
 */
package com.firebase.core.stats.replay

import akka.actor.ActorRef
import com.firebase.core.metadata.NamespaceMetadata
import com.firebase.core.persistence.data.CheckpointId

case class ActorMessageLogSnapshot[T](md: NamespaceMetadata, id: CheckpointId, logs: Seq[(ActorRef, T)])
