package com.firebase.core.security

/**
  * Grab-bag of information about the grantor of this token.
  *
  * @param principalEmail Email of the creator of the token. May be empty.
  * @param principalSubject Account ID of the creator of the token. May be empty.
  * @param authoritySelector String indicating how the grantor credentials were validated.
  *                          May be empty.
  */
case class AdminAuthInfo(principalEmail: String,
                         principalSubject: String,
                         authoritySelector: String) {
  /**
   * True only when all three strings are empty. A single non-empty field makes it false.
   */
  def isEmpty: Boolean = principalEmail.isEmpty && principalSubject.isEmpty && authoritySelector.isEmpty
}
