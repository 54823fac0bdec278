/*
 * Loads per-deployment trigger settings from a JSON file into an immutable case class, with
 * Jackson annotations mapping the snake_case keys onto the fields.
 */
package com.firebase.core.triggers

import com.fasterxml.jackson.annotation.{JsonIgnoreProperties, JsonProperty}
import com.firebase.util.encoding.json.JSONEncoder

object HearthConfig {
  def loadFromJsonFileOrThrow(filename: String): HearthConfig =
    // The trailing get turns a failed parse into a thrown exception rather than returning an empty
    // result.
    JSONEncoder.parseFile[HearthConfig](filename).get
}

/**
 * Jackson skips the three listed keys and any unknown keys when reading.
 */
@JsonIgnoreProperties(value = Array("api", "domain", "location"), ignoreUnknown = true)
case class HearthConfig(api: String,
                        domain: String,
                        location: String,
                        @JsonProperty("hearth_enabled") enabled: Boolean,
                        @JsonProperty("impersonate_target") impersonateTarget: Option[String],
                        @JsonProperty("p4sa_project") p4saProject: String) {}
