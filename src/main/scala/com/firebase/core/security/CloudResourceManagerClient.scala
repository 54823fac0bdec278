package com.firebase.core.security

import com.firebase.core.metadata.Project
import com.firebase.core.stats.NamespaceStats
import com.firebase.core.util.ClientInfo

import scala.concurrent.Future

trait CloudResourceManagerClient extends CrmClient {
  /**
   * Resolves asynchronously to a GCloudToken for the given id and access token.
   */
  def checkPermissions(id: String, project: Option[Project], accessToken: String, authVar: Option[Map[String, Any]]): Future[GCloudToken]

  /**
   * Checks for the namespace the stats belong to; without stats the id is empty.
   */
  override def checkPermissions(optionalNsStats: Option[NamespaceStats],
                                optionalProject: Option[Project],
                                authToken: String,
                                clientInfo: ClientInfo,
                                authVar: Option[Map[String, Any]]): Future[GCloudToken] =
    checkPermissions(optionalNsStats.fold("")(_.ns.namespace), optionalProject, authToken, authVar)
}
