package com.firebase.server.router.decoder

import com.firebase.core.metadata.NamespaceMetadata
import com.firebase.util.encoding.Ints

object EmulatorDecoder {
  final val EMULATOR_FALLBACK_NAMESPACE = "fake-server"

  /**
   * Preferentially use the subdomain as the namespace. When the subdomain is
   * not present, the emulator automatically defaults to the name "fake-server".
   *
   * Hosts with four or more segments whose first segment is a valid integer
   * (such as IPv4 addresses) are also redirected to "fake-server".
   */
  final def parseSubdomain(host: String): String = {
    if (host == null) return EMULATOR_FALLBACK_NAMESPACE

    // Splitting an empty host gives one empty segment, so head never fails.
    val segs = host.split('.')
    val first = segs.head

    if (NamespaceMetadata.isValidNamespaceName(first)
        && (segs.length < 4 || !Ints.representsValidInt(first))) {
      first
    } else {
      EMULATOR_FALLBACK_NAMESPACE
    }
  }
}
