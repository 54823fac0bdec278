/*
 * Routing view resolving a namespace to its owner host; hash members have defaults, so
 * implementers need only getOwner and version.
 */
package com.firebase.core.persistence

import com.firebase.core.util.Hostname

trait IRoutingConfig {
  def getOwner(ns: String): Hostname
  def version: Int

  def clusterHash: String = ""
  def vnodeMappingHash: String = ""
  def overridesMappingHash: String = ""
}
