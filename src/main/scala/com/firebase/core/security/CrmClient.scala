package com.firebase.core.security

import com.firebase.core.metadata.Project
import com.firebase.core.stats.NamespaceStats
import com.firebase.core.util.ClientInfo

import scala.concurrent.Future

/**
 * The token arrives in a Future, so callers must handle a failed Future. With authVar set to None,
 * the token carries no auth data of its own.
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
    * @param authVar An 'auth' object representing the user behind this call, used by the security rules.
    */
  def checkPermissions(optionalNsStats: Option[NamespaceStats],
                       optionalProject: Option[Project],
                       authToken: String,
                       clientInfo: ClientInfo,
                       authVar: Option[Map[String, Any]]): Future[GCloudToken]
}
