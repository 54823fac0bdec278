/*
 * Names a message; publicName falls back to toString unless overridden.
 */
package com.firebase.core.namespace

trait MessageName {
  def publicName: String = toString
  override def toString: String
}
