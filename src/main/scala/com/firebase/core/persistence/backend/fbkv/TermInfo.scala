package com.firebase.core.persistence.backend.fbkv

/**
 * One term of a namespace's replicated log: its number, the log position it starts from and the
 * state of each replica.
 */
case class TermInfo(term: Long, start: LogId, replicas: Map[FbkvNode, ReplicaState])

object TermInfo {
  def toMap(info: TermInfo): Map[String, Any] = Map(
    "term" -> info.term,
    "start" -> Map("term" -> info.start.term, "index" -> info.start.index),
    "replicas" -> info.replicas.map { case (node, state) => FbkvNode.fbkvNodeToAddressString(node) -> state.toString }
  )
}
