package com.firebase.server.router

import com.firebase.core.namespace.{MigratedRegion, OutOfRegionNamespace, VisibleOperationFailure, WrongRegion, WrongServerResult}
import com.firebase.core.namespace.cluster.{Local, LocalRequest, NonLocal, NonLocalRequest, NonZone, OutOfRegionRequest}
import com.firebase.core.security.{AppcheckStatus, FailedAppcheckStatus}
import com.firebase.core.stats.GlobalStats
import com.firebase.core.util.QualifiedHostname
import com.firebase.core.{NamespaceBundle, namespace}
import com.firebase.server.response.FirebaseEncoder
import com.firebase.server.router.decoder.{DecodedRequest, FirebaseDecoder, NamespaceRequest}
import com.firebase.util.logging.Logging
import com.firebase.util.misc.FeatureFlags
import io.netty.handler.codec.http.HttpMethod

import scala.concurrent.ExecutionContext

/**
 * T is contravariant, so a handler for a broader request type can stand in where a narrower one is
 * expected.
 */
trait PipelinedChannelHandler[-T <: DecodedRequest] {

  def statsName: String

  def releasable = false

  /**
   * T should define the expected message type that flows through this handler
   * @param msg Expected message type that will be handled
   * @param writer Wrapper around netty channel utility functions and underlying channel
   */
  def handleMessage(msg: T, writer: PipelinedChannelWriter): Unit

  /**
    * Handle a forced write
    * This should never get called. If it is, make sure the method implementation exists
    * @param msg Message that was (possibly erroneously) duplicated
    */
  def forceWrite(msg: T): Unit =
    // Releasable handlers must override this; otherwise any forced write fails loudly instead of
    // being ignored.
    if (releasable) {
      throw new AbstractMethodError("forceWrite must be defined in releasable handlers")
    } else {
      throw new UnsupportedOperationException("forceWrite should not be called on non-releasable handlers")
    }

  /**
   * Abort is just used to release the message's ByteBuf when unhandled things happen
   */
  def abort(msg: T): Unit = ()
}

trait NamespaceRequestHandler extends PipelinedChannelHandler[NamespaceRequest] with Logging {

  protected val billable = true

  final override def handleMessage(msg: NamespaceRequest, writer: PipelinedChannelWriter): Unit = {
    implicit val context: ExecutionContext = writer.executionContext
    msg.ownership match {

      /** This request is entirely local. Handle it. **/
      case LocalRequest(local, maybeBundle) =>
        maybeBundle match {
          case Some(bundle) =>
            // Initializing Stats #
            val nsStats = bundle.stats
            val isOptionsReq: Boolean = msg.request.getMethod == HttpMethod.OPTIONS
            // OPTIONS requests are never billed, so they also skip the stats write and the
            // app-check evaluation below.
            val requestIsBillable = this.billable && !isOptionsReq

            if (requestIsBillable) {
              writer.write(nsStats)
            }
            /**
              * Check app-check before dispatching request
              * Failures are only returned when the app-check mode enforces them
              * Admin credentials bypass app-check checks entirely
              */
            val appCheckConfig = bundle.metadata.projectAppcheckConfig.value
            val appcheckError: Option[FailedAppcheckStatus] = {
              // App-check runs only for billable requests with the flag on and no admin access in
              // the original credentials.
              if (requestIsBillable && FeatureFlags.AppCheckEnabled.value() && msg.clientInfo.originalCredentials.flatMap(_.adminAccess).isEmpty) {
                (bundle.metadata.project.value, appCheckConfig) match {
                  // Both project and config must be present and non-null, and the mode must report
                  // stats; otherwise no check happens.
                  case (Some(project), Some(config)) if project != null && config != null && config.mode.reportStats =>
                    val appcheckStatus = AppcheckStatus.fromParsingResult(
                      project.number,
                      msg.clientInfo.appcheckToken
                    )
                    val maybeFailure = appcheckStatus match {
                      case failedStatus: FailedAppcheckStatus =>
                        // A failed status blocks the request only in enforcing modes; otherwise it
                        // is logged as passing and the request goes through.
                        if (config.mode.shouldEnforce) Some(failedStatus) else None
                      case _ => None
                    }
                    // Prefers the app id from the parsed token, falling back to the client's
                    // label.
                    val appIdlabel = appcheckStatus.appId.getOrElse(msg.clientInfo.appIdLabel)
                    bundle.stats.logAppcheckResult(appcheckStatus, maybeFailure.isEmpty, appIdlabel)
                    maybeFailure
                  case _ => None
                }
              } else
                None
            }

            nsStats.logHttpEndpointHit(statsName)
            nsStats.logNativeAccess(msg.clientInfo.userAgent)
            if (FirebaseDecoder.reusedSslSession(writer.channel)) nsStats.logReusedSslSession()
            else nsStats.logSslHandshake()
            // End Initializing Stats #
            val billable = bundle.metadata.billable

            appcheckError match {
              // Pass through to implementation
              case None =>
                // This billable is the namespace metadata flag, shadowing the trait member; both
                // it and requestIsBillable must hold before project ids and uuid are enqueued.
                if (requestIsBillable && billable) {
                  FirebaseEncoder.enqueueProjectId(bundle.project, writer.channel)
                  FirebaseEncoder.enqueueProjectNumber(bundle.project, writer.channel)
                  FirebaseEncoder.enqueueUuid(bundle.metadata.uuid.value, writer.channel)
                }
                handleLocalRequest(msg, local, bundle, writer)
              case Some(f) =>
                if (msg.clientInfo.isForgeRequest) {
                  // Forge requests always get a pass
                  handleLocalRequest(msg, local, bundle, writer)
                } else {
                  handleError(msg, new namespace.Unauthorized(f.errorMessage), writer)
                }
            }
          // A local request with no bundle is handed to handleMissingLocalNamespaceRequest rather
          // than handleLocalRequest.
          case _ =>
            handleMissingLocalNamespaceRequest(msg, local, writer)
        }

      /** This request is for a namespace not owned by this Firebase **/
      case NonLocalRequest(thisHost, domainInfo) =>
        handleWrongServer(msg, new namespace.NamespaceMoved(thisHost, domainInfo), writer)

      /** Another host, or a host in another zone, owns this namespace **/
      case nonLocal: NonLocal => handleNonLocal(msg, nonLocal, writer)
      case nonZone: NonZone   => handleNonZone(msg, nonZone, writer)

      /** This request is in the wrong region and should be redirected accordingly **/
      case OutOfRegionRequest(correctHost, shouldProxy) =>
        // Logged globally because an out-of-region request carries no namespace bundle.
        GlobalStats.logOutOfRegionHits(statsName)
        // Proxied requests go through the wrong-server path; the rest return a WrongRegion error
        // to the client.
        if(shouldProxy) {
          handleWrongServer(msg, new namespace.MigratedRegion(correctHost), writer)
        } else {
          handleOutOfRegionRequest(msg, OutOfRegionNamespace(msg.namespace, correctHost.fqdn), writer)
        }
    }
  }

  def handleLocalRequest(msg: NamespaceRequest, local: Local, bundle: NamespaceBundle, writer: PipelinedChannelWriter)
                        (implicit context: ExecutionContext): Unit

  /**
   * By default a missing local namespace becomes a MissingNamespace error; override to respond
   * differently.
   */
  def handleMissingLocalNamespaceRequest(msg: NamespaceRequest, local: Local, writer: PipelinedChannelWriter)
                                        (implicit context: ExecutionContext): Unit = {
    handleError(msg, namespace.MissingNamespace, writer)
  }

  /**
   * By default the client is told the database's region has changed (WrongRegion).
   */
  def handleOutOfRegionRequest(msg: NamespaceRequest, outOfRegionNamespace: OutOfRegionNamespace, writer: PipelinedChannelWriter)
                              (implicit context: ExecutionContext): Unit =
    handleError(msg, WrongRegion(QualifiedHostname(outOfRegionNamespace.correctUrl, None)), writer)

  /**
   * By default a namespace owned elsewhere is sent to its owner's external name through handleWrongServer.
   */
  def handleNonLocal(msg: NamespaceRequest, nonLocal: NonLocal, writer: PipelinedChannelWriter)
                    (implicit context: ExecutionContext): Unit =
    handleWrongServer(msg, MigratedRegion(nonLocal.qualifiedHostname), writer)

  def handleNonZone(msg: NamespaceRequest, nonZone: NonZone, writer: PipelinedChannelWriter)
                   (implicit context: ExecutionContext): Unit =
    handleWrongServer(msg, MigratedRegion(nonZone.qualifiedHostname), writer)

  def handleError(msg: NamespaceRequest, err: VisibleOperationFailure, writer: PipelinedChannelWriter)
                 (implicit context: ExecutionContext): Unit

  def handleWrongServer(msg: NamespaceRequest, err: WrongServerResult, writer: PipelinedChannelWriter)
                       (implicit context: ExecutionContext): Unit

}
