package com.firebase.core.util

case class QualifiedHostname(fqdn: String, maybePort: Option[Int]) {

  /** The domain name that we connect to in order to talk to this namespace.
    * Consists of the fqdn, followed by the port when one is set.
    */
  def domainName: String = {
    maybePort match {
      // NOTE: This is intentionally not prefixed with a scheme such as
      // `https://` or `wss://`.
      case Some(port) => s"${fqdn}:${port}"
      case None => fqdn
    }
  }

  /**
   * An unset port reads as 443 but domainName leaves it out; hosts parsed from a URI always carry
   * an explicit port.
   */
  def port: Int = maybePort.getOrElse(QualifiedHostname.DEFAULT_SSL_PORT)
}

object QualifiedHostname {

  val DEFAULT_SSL_PORT = 443
  val DEFAULT_HTTP_PORT = 80

  def fromUrlStringOrThrow(url: String): QualifiedHostname = {
    fromUriOrThrow(java.net.URI.create(url))
  }

  def fromUriOrThrow(uri: java.net.URI): QualifiedHostname = {
    require(uri.getHost != null, "Host is required!")
    require(uri.getScheme != null, "Scheme is required!")

    val host = uri.getHost
    val scheme = uri.getScheme

    // Only the exact lowercase "https" counts as SSL; any other scheme, including "HTTPS", gets
    // port 80 unless the URI gives one.
    val ssl = if ("https" == scheme) {
      true
    } else {
      false
    }

    // -1 means the URI has no explicit port, so fall back to the scheme's default
    val port = uri.getPort match {
      case some if some != -1 => some
      case _ if ssl => DEFAULT_SSL_PORT
      case _ => DEFAULT_HTTP_PORT
    }

    QualifiedHostname(
      fqdn = host,
      maybePort = Some(port)
    )
  }

}
