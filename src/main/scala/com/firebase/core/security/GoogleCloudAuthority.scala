/*
 * Issuing authority that fromGCloudCredentials records on credentials built from a GCloudToken.
 */
package com.firebase.core.security

case object GoogleCloudAuthority extends TokenAuthority
