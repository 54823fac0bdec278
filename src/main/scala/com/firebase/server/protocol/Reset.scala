/*
 * Builds a reset message naming the host's domain, and counts each call as a redirected request.
 */
package com.firebase.server.protocol

import com.firebase.core.util.QualifiedHostname
import com.firebase.core.stats.GlobalStats

object Reset {
  def apply(qualifiedHostname: QualifiedHostname): ConnectionMessage = {
    GlobalStats.logRedirectedRequest()
    ConnectionMessage(ResetPayload(qualifiedHostname.domainName))
  }
}
