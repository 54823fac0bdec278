/*
 * Wraps one MembershipChange as a super-user message whose name is "change_membership".
 */
package com.firebase.core.namespace

import com.firebase.core.persistence.backend.fbkv.MembershipChange

case class ChangeMembership(membershipChange: MembershipChange)
  extends SuperUserMessage {
  override val name = "change_membership"
}
