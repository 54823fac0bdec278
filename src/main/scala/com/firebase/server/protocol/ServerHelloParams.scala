/*
 * Hello fields as sent: ts timestamp, v version, h hostname, s session id.
 */
package com.firebase.server.protocol

import com.fasterxml.jackson.annotation.JsonProperty

case class ServerHelloParams(@JsonProperty("ts") timestamp: Long, @JsonProperty("v") version: String, @JsonProperty("h") hostname: String, @JsonProperty("s") sessionId: String)
