/*
 * SecureTokenServiceClient whose public keys are a fixed JwkSet supplied at construction.
 */
package com.firebase.core.security

case class StaticStsClient(publicKeys: JwkSet) extends SecureTokenServiceClient
