/*
 * Fixed JSON body reporting an expired token, under keys s and d.
 */
package com.firebase.server.protocol

import com.fasterxml.jackson.annotation.JsonProperty

case class AuthRevokedPayload() {
  @JsonProperty("s") val status = "expired_token"
  @JsonProperty("d") val description = "Auth token is expired."
}
