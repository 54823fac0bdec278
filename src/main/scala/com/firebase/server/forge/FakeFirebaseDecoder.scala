/*
 * Builds an emulator variant of FirebaseDecoder and a file logger for data access records. The
 * decoder accepts credentials through UnsecuredCredentialVerifier, takes client info from the
 * socket address alone, and gets the subdomain from the host without checking it. The logger opens
 * its file lazily, writes one JSON value per line and flushes it on request. A caller must get
 * true from openFileMaybe before calling writeJson, because the writer is null until then.
 */
package com.firebase.server.forge

import akka.actor.ActorSystem
import com.firebase.core.namespace.NamespaceSystem
import com.firebase.core.namespace.annealing.NoopAnnealingSystem
import com.firebase.core.security._
import com.firebase.core.util.ClientInfo
import com.firebase.server.router.decoder.{EmulatorDecoder, FirebaseDecoder}
import com.firebase.server.stats.{FileBasedLogger, IFileBasedLogger}
import com.firebase.util.encoding.json.JSONEncoder
import com.firebase.util.logging.Logging
import io.netty.channel.Channel
import io.netty.handler.codec.http.HttpHeaders
import java.io.{FileOutputStream, IOException, PrintWriter}
import java.nio.file.Path
import scala.util.{Failure, Success}

/**
 * Credentials go through UnsecuredCredentialVerifier, and the override of parseSubdomain below
 * never consults the valid host set. Auth work runs on the decoder's own actor system.
 */
class FakeFirebaseDecoder(nsSystem: NamespaceSystem,
                          forgeSuffixes: Set[String],
                          validHosts: Set[String],
                          crmClient: CrmClient,
                          tokenClients: TokenServiceClients)
  extends FirebaseDecoder(
    nsSystem,
    ActorSystem("FakeFirebaseDecoder"),
    NoopAnnealingSystem,
    UnsecuredCredentialVerifier,
    forgeSuffixes,
    validHosts,
    CrmClients.same(crmClient),
    tokenClients) {

  override protected def parseClientInfo(channel: Channel, headers: HttpHeaders): ClientInfo =
    // Request headers are ignored, so only the channel's remote address goes into ClientInfo.
    ClientInfo(channel.remoteAddress(), None)

  override protected def parseSubdomain(host: String, validHosts: Set[String]): Option[String] =
    // Always returns Some, and the validHosts argument is never read.
    Some(EmulatorDecoder.parseSubdomain(host))
}

class EmulatorDataAccessLogger(logFile: Path) extends IFileBasedLogger with Logging {
  /**
   * Stays null until openFileMaybe succeeds, and from then on the same writer is reused.
   */
  private var writer: PrintWriter = null

  def writeFileName: String = logFile.getFileName.toString

  def openFileMaybe(): Boolean = {
    if (writer == null) {
      // If this check or the open fails, writer stays null, so a later call tries again.
      if (!FileBasedLogger.ensureDirWritable(logFile.getParent)) {
        error(s"Data access logs exporter is missing write access to $logFile")
        return false
      }
      try {
        // A FileOutputStream built without an append flag overwrites any existing file.
        writer = new PrintWriter(new FileOutputStream(logFile.toFile))
      } catch {
        case e: IOException =>
          error(s"Error creating data access log file: $logFile", e)
          return false
      }
    }
    true
  }

  /**
   * The callback gets the rendered line only after it is printed. If rendering fails, nothing is
   * written and the callback is not called.
   */
  def writeJson(json: Any, f: String => Unit = {_ => ()}): Unit =
    JSONEncoder.RAW.render(json) match {
      case Success(json) =>
        writer.println(json)
        f(json)
      case Failure(e) =>
        error(s"Failed to serialize data access log: $json", e)
    }

  /**
   * The force flag is ignored, and the writer is flushed but not closed.
   */
  def maybeFinishFile(force: Boolean): Unit = if (writer != null) writer.flush()
}
