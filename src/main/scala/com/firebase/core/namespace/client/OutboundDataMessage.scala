/*
 * Declares the sealed set of OutboundDataMessage values, from plain strings and revocations to
 * path-tagged data updates and numbered command results. A NumberedCommandResult wraps a
 * CommandResult, and every CommandResult reduces to a status string and a payload. CommandSuccess
 * always reports the shared "ok" status with its own payload. CommandFailure derives its status
 * from the kind of VisibleOperationFailure it holds and uses that failure's reason as its payload.
 */
package com.firebase.core.namespace.client

import com.firebase.core.namespace.{ListenSpec, _}
import com.firebase.util.collections.path.Path
import com.firebase.util.data.RenderableSnapshot

/**
 * Because the trait is sealed, every variant is declared in this file, so the compiler can check a
 * match over them for exhaustiveness.
 */
sealed trait OutboundDataMessage
case object AuthRevoked extends OutboundDataMessage
case class DataString(s: String) extends OutboundDataMessage
case class ListenRevoked(listenSpec: ListenSpec) extends OutboundDataMessage
case class RulesDebug(debugPayload: Map[String, String]) extends OutboundDataMessage
case class DataUpdate(path: Path, update: RenderableSnapshot, tag: Option[Int] = None) extends OutboundDataMessage
case class NumberedCommandResult(reqNum: Long, result: CommandResult) extends OutboundDataMessage

sealed trait CommandResult {
  def status: String
  def payload: Any
}

object CommandResult {
  private[client] val OK = "ok"
  /**
   * This shared success result has an empty-string payload, so its status is "ok" and it carries
   * no content.
   */
  val DEFAULT_OK = CommandSuccess("")
}

case class CommandSuccess(payload: Any) extends CommandResult {
  override def status: String = CommandResult.OK
}

case class CommandFailure(failure: VisibleOperationFailure) extends CommandResult {
  // Status code reported to the client for each kind of failure
  override def status: String = {
    // Some failure kinds share a code: TooManyRequests and TooManyRequestsWithDelay both give
    // "too_many_requests", and both Unavailable variants give "unavailable". Reading status for a
    // failure type not listed here raises a MatchError.
    failure match {
      case _: ActionNotTaken                       => "action_not_taken"
      case _: InternalError                        => "internal_error"
      case MissingNamespace                        => "unknown_firebase"
      case _: InvalidParameters                    => "invalid_parameters"
      case _: Unauthorized                         => "permission_denied"
      case _: DataStale                            => "datastale"
      case _: DataNotStale                         => "data_not_stale"
      case _: InvalidMembershipChange              => "invalid_membership_change"
      case _: InvalidOperation                     => "invalid_operation"
      case _: InvalidState                         => "invalid_state"
      case DataTooLarge                            => "too_big"
      case WriteTooLarge                           => "write_too_big"
      case DepthTooLarge                           => "too_deep"
      case PathTooLong                             => "path_too_long"
      case TooManyRequests | _: TooManyRequestsWithDelay  => "too_many_requests"
      case TooManyTriggers                         => "too_many_triggers"
      case TriggerPayloadTooLarge                  => "trigger_payload_too_large"
      case _: InvalidToken                         => "invalid_token"
      case _: ExpiredToken                         => "expired_token"
      case _: Unavailable | _: UnavailableWithDelay       => "unavailable"
      case _: IndexNotDefined                      => "no_index"
      case _: HitConcurrentsLimit                  => "too_many_concurrents"
      case _: OverBillingQuota                  => "over_quota"
      case _: DatabaseDisabledByUser               => "disabled_by_owner"
      case _: DatabaseDeactivated                  => "deactivated"
      case _: DatabaseDowngraded                   => "downgraded"
      case _: WrongRegion                          => "wrong_region"
    }
  }

  def reason: String = failure.reason

  /**
   * A failure's payload is its reason text, so code that reads only status and payload can handle
   * success and failure the same way.
   */
  override def payload: Any = reason
}
