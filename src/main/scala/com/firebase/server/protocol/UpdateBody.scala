/*
 * Push body with the path under p and the snapshot under d. The optional tag t is left out of the
 * JSON when it is None.
 */
package com.firebase.server.protocol

import com.fasterxml.jackson.annotation.{JsonInclude, JsonProperty}
import com.firebase.util.data.RenderableSnapshot

case class UpdateBody(@JsonProperty("p") path: String, @JsonProperty("d") data: RenderableSnapshot, @JsonInclude(JsonInclude.Include.NON_EMPTY) @JsonProperty("t") tag: Option[Int] = None)
