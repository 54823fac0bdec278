package com.firebase.core.security

import scala.concurrent.{ExecutionContext, Future}

/**
 * A strategy gets each check as a function, so it never needs to know where permissions are looked
 * up.
 */
trait CheckStrategy {
  /**
    * Wires up a sequence of permission checks which will eventually identify the minimal GCloudRole role needed for
    * this call.
    *
    * @return A Future that contains either the GCloudRole needed for the given request or an error (denial of access)
    *
    */
  def checkPermission(permissionCheck: RTDBPermission => Future[Boolean],
                      report: String => Unit)
                     (implicit ec: ExecutionContext): Future[GCloudRole]
}
