/*
 * Splits a domain setting into a suffix and an optional port, then builds qualified hostnames by
 * putting a subdomain in front of that suffix, keeping the port. A value read from configuration
 * is rejected if it is absent or empty, and a port that fails to parse throws
 * IllegalArgumentException.
 */
package com.firebase.core.util

import com.firebase.util.encoding.Ints
import org.apache.commons.configuration.Configuration

case class DomainParts(suffix: String, port: Option[Int]) {
  def qualify(subdomain: Hostname): QualifiedHostname = qualify(subdomain.name)
  def qualify(subdomain: String): QualifiedHostname = QualifiedHostname(s"$subdomain.$suffix", port)
}

object DomainParts {
  def fromStringOrThrow(suffixString: String): DomainParts = {
    // Leading dots are dropped so qualify never yields a double dot. For example,
    // "..svc.local:8080" becomes suffix "svc.local" with port 8080.
    val trimmed = suffixString.dropWhile(c => c == '.')
    val indexOf = trimmed.indexOf(':')

    if (-1 == indexOf) DomainParts(trimmed, None)
    else {
      val portString: String = trimmed.drop(indexOf + 1)
      val port: Int =
        Ints.tryParseBase10(portString)
          .getOrElse(throw new IllegalArgumentException(s"Failed to parse port from $portString"))
      DomainParts(
        suffix = trimmed.take(indexOf),
        port = Some(port)
      )
    }
  }

  def fromConfigOrThrow(config: Configuration, key: String): DomainParts = {
    (for {
      suffixString <- Option(config.getString(key)).filter(_.nonEmpty)
    } yield {
      fromStringOrThrow(suffixString)
    }).getOrElse(throw new IllegalArgumentException(s"$key must be specified"))
  }
}
