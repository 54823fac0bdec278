package com.firebase.core.security

import com.firebase.core.metadata.Project
import com.firebase.core.stats.NamespaceStats
import com.firebase.core.util.ClientInfo

import scala.concurrent.Future

/**
 * The token arrives in a Future, so callers must handle a failed Future. They must also handle a
 * token that lacks some requested permissions. With optionalPermissions set to None, the choice of
 * permissions is left to the implementation.
 */
trait CrmClient {

  /**
    * Exchanges a gcloud bearer token (e.g. from GoogleAuth object) for a Firebase bearer token with the specified
    * permissions to access the specified project.
    *
    * @param optionalNsStats The stats instance to track usage against
    * @param optionalProject The project to access
    * @param authToken The Authorization string for the gcloud bearer token
    * @param clientInfo The calling client's information
    * @param optionalPermissions Which permissions to request for the returned token. The returned token may not include
    *                            some of them if your gcloud token already lacks it.
    */
  def checkPermissions(optionalNsStats: Option[NamespaceStats],
                       optionalProject: Option[Project],
                       authToken: String,
                       clientInfo: ClientInfo,
                       optionalPermissions: Option[Map[String, Boolean]]): Future[GCloudToken]
}
