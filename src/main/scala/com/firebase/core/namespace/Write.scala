/*
 * Marks IOActions that carry the WriteData they apply.
 */
package com.firebase.core.namespace

trait Write extends IOAction {
  val writeData: WriteData
}
