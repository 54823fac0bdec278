/*
 * Defines the messages a profiler actor receives, one case class per kind of logged event, each
 * carrying a fixed label in name and a creation timestamp. Events tied to a location in the data
 * tree extend LogPathedStat, so handlers can read path without matching on each class. Because
 * LogStat is sealed, every event type is declared here, and a match over LogStat can be checked
 * for completeness.
 */
package com.firebase.core.namespace.profiler

import com.firebase.core.util.ProfilerClientInfo
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonInclude.Include
import com.firebase.util.collections.path.Path
import com.firebase.core.namespace.view.QuerySet

/**
 * Jackson leaves null or empty values out of the serialized form of every event.
 */
@JsonInclude(value = Include.NON_EMPTY)
sealed trait LogStat extends ProfilerActorMessage {
    /**
     * Each subclass overrides this with a constant; the trait's initializer runs before the
     * subclass body, so name is still null if read during trait construction.
     */
    val name: String
    /**
     * Set once when the event object is built, not when it is logged or serialized; copy()
     * produces a new time, and case-class equality ignores it since it is not a constructor
     * parameter.
     */
    final val timestamp: Long = System.currentTimeMillis
}

/**
 * Unlike most events, the client here is required rather than an Option.
 */
case class LogConcurrentConnect(pendingTime: Long,
                                client: ProfilerClientInfo) extends LogStat {
    override val name = "concurrent-connect"
}

case class LogConcurrentDisconnect(pendingTime: Long,
                                   client: ProfilerClientInfo) extends LogStat {
    override val name = "concurrent-disconnect"
}

/**
 *
 * @param millis How long the get took in MS
 * @param pendingTime How long it was pending in the queue
 * @param bytes Number of bytes returned
 */
case class LogRealtimeGet(path: Path,
                          querySet: QuerySet,
                          millis: Long,
                          pendingTime: Long,
                          bytes: Long,
                          client: Option[ProfilerClientInfo],
                          allowed: Boolean) extends LogPathedStat {
    override val name = "realtime-read"
}

case class LogRealtimeTransaction(path: Path,
                                  millis: Long,
                                  pendingTime: Long,
                                  bytes: Long,
                                  client: Option[ProfilerClientInfo],
                                  allowed: Boolean) extends LogPathedStat {
    override val name = "realtime-transaction"
}

case class LogRealtimeUpdate(path: Path,
                             millis: Long,
                             pendingTime: Long,
                             bytes: Long,
                             client: Option[ProfilerClientInfo],
                             allowed: Boolean) extends LogPathedStat {
    override val name = "realtime-update"
}

/**
 * Takes a required client, and unIndexed flags a listen made without an index.
 */
case class LogHandleListen(path: Path,
                           querySet: QuerySet,
                           unIndexed: Boolean,
                           millis: Long,
                           pendingTime: Long,
                           bytes: Long,
                           client: ProfilerClientInfo,
                           allowed: Boolean) extends LogPathedStat {
    override val name = "listener-listen"
}

/**
 * Has no client or pending time; clientsUpdated counts the listeners reached by this broadcast.
 */
case class LogBroadcast(path: Path,
                        millis: Long,
                        bytes: Long,
                        clientsUpdated: Int) extends LogPathedStat {
    override val name = "listener-broadcast"
}

/**
 * Both pendingTime and client are optional, so an unlisten can be logged with neither known.
 */
case class LogHandleUnlisten(path: Path,
                             pendingTime: Option[Long],
                             client: Option[ProfilerClientInfo]) extends LogPathedStat {
    override val name = "listener-unlisten"
}

case class LogRestTransaction(path: Path,
                              millis: Long,
                              pendingTime: Long,
                              bytes: Long,
                              client: Option[ProfilerClientInfo],
                              allowed: Boolean) extends LogPathedStat {
    override val name = "rest-transaction"
}

case class LogOnDisconnectPut(path: Path,
                              millis: Long,
                              pendingTime: Long,
                              bytes: Long,
                              client: Option[ProfilerClientInfo],
                              allowed: Boolean) extends LogPathedStat {
    override val name = "on-disconnect-put"
}

case class LogOnDisconnectUpdate(path: Path,
                                 millis: Long,
                                 pendingTime: Long,
                                 bytes: Long,
                                 client: Option[ProfilerClientInfo],
                                 allowed: Boolean) extends LogPathedStat {
    override val name = "on-disconnect-update"
}

/**
 * Carries a path but extends LogStat directly, so it does not match as a LogPathedStat.
 */
case class LogOnDisconnectCancel(path: Path,
                                 millis: Long,
                                 pendingTime: Long,
                                 client: Option[ProfilerClientInfo]) extends LogStat {
    override val name = "on-disconnect-cancel"
}

case class LogOnDisconnectOperation(millis: Long,
                                    bytes: Long,
                                    client: Option[ProfilerClientInfo]) extends LogStat {
    override val name = "run-on-disconnect"
}

/**
 * The case classes satisfy this def with their path constructor field.
 */
trait LogPathedStat extends LogStat {
    def path: Path
}
