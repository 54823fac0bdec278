/*
 * One server's entry: a rotation flag read from key in_rotation, plus optional namespaces.
 */
package com.firebase.core.namespace.cluster

import com.fasterxml.jackson.annotation.JsonProperty

case class ServerJson(@JsonProperty("in_rotation") inRotation: Boolean, namespaces: Option[List[String]])
