/*
 * Pairs two TokenServiceClient instances, stsClient and appCheckClient, in one value.
 */
package com.firebase.core.security

case class TokenServiceClients(stsClient: TokenServiceClient, appCheckClient: TokenServiceClient)
