package com.firebase.core.security

import com.firebase.core.metadata.Project

import scala.concurrent.Future

trait CloudResourceManagerClient {
  /**
   * Resolves asynchronously to a GCloudToken for the given id and permission.
   */
  def checkPermissions(id: String, project: Option[Project], permission: String, options: Option[Map[String, Int]]): Future[GCloudToken]
}
