/*
 * Body of a listen-revoked push: a path string with optional wire queries.
 */
package com.firebase.server.protocol

import com.fasterxml.jackson.annotation.JsonProperty

case class ListenRevokedPayload(@JsonProperty("p") path: String, @JsonProperty("q") query: Option[List[Query]])
