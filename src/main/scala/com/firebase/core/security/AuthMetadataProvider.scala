/*
 * Builds AuthMetadata on each get call by reading the current namespace metadata and passing it
 * the token client's public keys; get stores nothing between calls.
 */
package com.firebase.core.security

import com.firebase.core.metadata.NamespaceMetadata
import com.firebase.util.misc.Provider

case class AuthMetadataProvider(metadata: Provider[NamespaceMetadata], tokenClient: TokenServiceClient) {
  def get: AuthMetadata = {
    metadata.get().authMetadata(tokenClient.publicKeys)
  }
}
