/*
 * Reply body, with the status under s and any payload under d.
 */
package com.firebase.server.protocol

import com.fasterxml.jackson.annotation.JsonProperty

case class ResponsePayload(@JsonProperty("s") status: String, @JsonProperty("d") payload: Any)
