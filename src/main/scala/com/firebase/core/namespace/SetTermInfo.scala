/*
 * Super-user message carrying TermInfo from the fbkv persistence backend.
 */
package com.firebase.core.namespace

import com.firebase.core.persistence.backend.fbkv.TermInfo

case class SetTermInfo(termInfo: TermInfo) extends SuperUserMessage {
  override val name = "set_term_info"
}
